package ads;

import org.obvibex.keyboardfree.R;

/**
 * The account rows of the Settings screen (activity_settings), which Settings looks up through
 * findCachedView.
 */
public final class SettingsViewIds {
    /**
     * Each field must match a view id of activity_settings; renaming that view breaks this build.
     */
    public static final int usernameLayout = R.id.UsernameLayout;
    public static final int usernameText = R.id.UsernameText;
    public static final int accountLayout = R.id.AccountLayout;
    public static final int emailLayout = R.id.EmailLayout;
    public static final int emailText = R.id.EmailText;
}
