/*
 * Translates an integer action code, 0 through 7, into three things that describe the same action:
 * its label text, the string resource id of its hint, and the drawable resource id of its icon.
 * The three switches share one numbering, so a new action code needs a case in each of them to
 * stay consistent. Only the label is resolved into text through the Context; the hint and the icon
 * come back as raw resource ids for the caller to resolve.
 */
package com.pelnozo.floatmaillib;

import android.content.Context;

public class ActionResources {

    /**
     * Resolves the label through context.getString, so the result is display text in the current
     * locale; for example code 3 yields the mark_as_read string, and code 9 falls through to the
     * unknown string.
     */
    public static String getActionLabel(Context context, int action) {
        String result = "";
        switch(action) {
            case 0:
                result = context.getString(AppResources.Strings.open);
                break;
            case 1:
                result = context.getString(AppResources.Strings.delete);
                break;
            case 2:
                result = context.getString(AppResources.Strings.reply);
                break;
            case 3:
                result = context.getString(AppResources.Strings.mark_as_read);
                break;
            case 4:
                result = context.getString(AppResources.Strings.delete_all);
                break;
            case 5:
                result = context.getString(AppResources.Strings.mark_high_pri);
                break;
            case 6:
                result = context.getString(AppResources.Strings.delete_message);
                break;
            case 7:
                result = context.getString(AppResources.Strings.quick_reply);
                break;


            default:
                result = context.getString(AppResources.Strings.unknown);
        }
        return result;
    }

    /**
     * Returns a string resource id rather than text, unlike getActionLabel, so the caller has to
     * resolve it itself.
     */
    public static int getActionHint(Context context, int action) {
        int res = 0;
        switch(action) {
        case 0:
            res = AppResources.Strings.hint_open;
            break;
        case 1:
            res = AppResources.Strings.hint_delete;
            break;
        case 2:
            res = AppResources.Strings.hint_reply;
            break;
        case 3:
            res = AppResources.Strings.hint_mark_as_read;
            break;
        case 4:
            res = AppResources.Strings.hint_delete_all;
            break;
        case 5:
            res = AppResources.Strings.hint_mark_high_priority;
            break;
        case 6:
            res = AppResources.Strings.hint_delete_message;
            break;
        case 7:
            res = AppResources.Strings.hint_quick_reply;
            break;

        default:
            // Unlisted codes get the same unknown string as the fallback in getActionLabel, so
            // hint and label read the same for them.
            res = AppResources.Strings.unknown;
        }
        return res;
    }

    /**
     * Returns a drawable resource id for the action's icon. Codes without a case of their own get
     * 0, no icon.
     */
    public static int getActionIcon(Context context, int action) {
        int result = 0;

            switch(action) {
            case 0:
                result = AppResources.Drawables.ic_open;
                break;
            case 1:
                result = AppResources.Drawables.ic_delete;
                break;
            case 2:
                result = AppResources.Drawables.ic_reply;
                break;
            case 3:
                result = AppResources.Drawables.ic_mark_as_read;
                break;
            case 4:
                result = AppResources.Drawables.ic_delete_all;
                break;
            case 5:
                result = AppResources.Drawables.alert;
                break;
            case 6:
                result = AppResources.Drawables.ic_delete_email;
                break;
            case 7:
                result = AppResources.Drawables.ic_quick_reply;
                break;

            default:
                result = 0;
        }
        return result;
    }
}
