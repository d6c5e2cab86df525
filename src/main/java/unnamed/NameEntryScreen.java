/*
 * Asks for a player name in a Form and, on OK, enters it with the host's final score into the
 * high-score table. It then saves every row, opens the score screen and hands the display back to
 * the host. The constructor makes the form current at once, and show displays it again later. The
 * labels are static fields copied from GameCanvas texts when the class first loads.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryScreen implements CommandListener {
    public AppHost host;
    public BaseMidlet midlet;
    public Form nameForm;
    public TextField nameField;
    public Command backCommand;
    public Command okCommand;
    public static String formTitle = GameCanvas.nickNameTitle;
    public static String fieldLabel = GameCanvas.nickNameNote;
    public static String okLabel = GameCanvas.nickNameHint;

    public NameEntryScreen(AppHost host, BaseMidlet midlet) {
        this.host = host;
        this.midlet = midlet;
        this.nameForm = new Form(formTitle);
        // Starts filled with "Empty" and accepts at most 6 characters.
        this.nameField = new TextField(fieldLabel, "Empty", 6, TextField.ANY);
        this.okCommand = new Command(okLabel, Command.OK, 0);
        this.backCommand = new Command("", Command.CANCEL, 0);
        this.nameForm.append(this.nameField);
        this.nameForm.addCommand(this.backCommand);
        this.nameForm.addCommand(this.okCommand);
        this.nameForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this.nameForm);
    }

    public final void show() {
        Display.getDisplay(this.midlet).setCurrent(this.nameForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String[] data = new String[2];
        // Only the OK command is handled; the cancel command leads to no action.
        if (command.getCommandType() == Command.OK) {
            String playerName = this.nameField.getString().trim();
            // A blank or space-only name is stored as "Empty".
            if (playerName.equals("")) {
                playerName = "Empty";
            }
            data[0] = playerName;
            data[1] = String.valueOf(((GameCanvas) this.host).finalScore);
            // The rank is looked up from the score before insertScore runs and is kept in
            // ScoreHolder.lastResult.
            ScoreHolder.lastResult = ((GameCanvas) this.host).findScoreRank(Integer.parseInt(data[1]));
            ((GameCanvas) this.host).insertScore(data);
            // All highScoreCount rows are written back, then flushed once.
            for (int i = 0; i < GameCanvas.highScoreCount; i++) {
                ((GameCanvas) this.host).saveScore(i, GameCanvas.highScores[i][0], GameCanvas.highScores[i][1]);
            }
            ((GameCanvas) this.host).flushSettings();
            ((GameCanvas) this.host).openFlowItem(new Message(2, "ScoreAbout", String.valueOf(0).getBytes(), null));
            Display.getDisplay(this.midlet).setCurrent(this.host);
        }
    }
}
