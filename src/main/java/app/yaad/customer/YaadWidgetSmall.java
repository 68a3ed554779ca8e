/*
 * A separate provider for the compact widget, drawn with small layouts.
 */
package app.yaad.customer;

/** The compact size of the same widget. */
public class YaadWidgetSmall extends YaadWidget {
    @Override
    boolean small() { return true; }
}
