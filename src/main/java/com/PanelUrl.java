/*
 * Holds the panel base address as a mutable public static string.
 */
package com;

public class PanelUrl {

    public static String _panelUrl =
            "https://panel.example/app/";

}
