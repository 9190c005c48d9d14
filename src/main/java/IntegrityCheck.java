/**
 * Stand-in for the phone's link service (the menu's web link, item 39): no link service is
 * rebuilt. check() reports the service present, and verify() hands the link to PromptScreen.
 */
final class IntegrityCheck {
    /** The link entry of the main menu is shown. */
    static boolean valid;
    /** The ending offers the link too. */
    static boolean checkPassed;

    /**
     * Both flags are set here, so the link always shows in the menu and the ending.
     */
    static void check() {
        valid = true;
        checkPassed = true;
    }

    static void verify(String url) {
        PromptScreen.url = url;
    }
}
