package co.prisator.common.utils;

import co.prisator.common.models.User;

import java.util.List;

public class StringUtils {

    /**
     * The users' short names joined with ", ", e.g. "Ann, Bob".
     */
    public static String buildNameList(List<User> users) {
        StringBuilder names = new StringBuilder();
        for (User user : users) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(user.getShortName());
        }
        return names.toString();
    }

    /**
     * Null and empty text are returned as they are.
     */
    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
