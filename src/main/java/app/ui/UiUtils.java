package app.ui;

/**
 * ThemeUtils under the name part of the code calls it by.
 */
public class UiUtils extends ThemeUtils {
}
