/*
 * Forwards a message to the host only the first time its name is seen, and only for the eight
 * listed screen names, returning 1 when forwarded and 3 otherwise. The set of seen names is static
 * and is emptied only by clearVisited.
 */
package unnamed;

import java.util.Vector;

public final class ScreenRouter {
    private static Vector visitedScreens = new Vector();

    public static final byte routeScreen(Message message, Screen currentScreen, AppHost host) {
        if (visitedScreens.contains(message.name)) {
            return 3;
        }
        // Names are recorded even when they are not forwarded, so a repeat of any name returns 3.
        visitedScreens.addElement(message.name);

        if ("Splash".equals(message.name)
                || "Main Menu".equals(message.name)
                || "MiniGame".equals(message.name)
                || "Stage Map".equals(message.name)
                || "NickName".equals(message.name)
                || "ScoreAbout".equals(message.name)
                || "Introduction".equals(message.name)
                || "Billing".equals(message.name)) {
            host.handleMessage(message);
            return 1;
        }
        return 3;
    }

    public static final void clearVisited() {
        visitedScreens.removeAllElements();
    }
}
