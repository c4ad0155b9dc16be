/*
 * Stand-in for the support library's MenuItemCompat (not served as a jar): the same refresh
 * progress calls as g, under the unshrunk name.
 */
package android.support.v4.view;

public class MenuItemCompat extends g {
}
