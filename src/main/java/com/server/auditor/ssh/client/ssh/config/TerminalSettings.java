/*
 * Builds the terminal configuration for one connection from preferences, the connection and its
 * saved host. The superclass reads the connection options. This class then fills a TerminalMetrics
 * style with typeface, pixel font size, colors, backspace mode and hotkey index, and fixes the
 * screen size and the column and row grid. The grid comes from the caller when all four sizes are
 * given; otherwise it is measured from one character against the default display. Last, the host's
 * protocol config is adjusted, and the color scheme and font size are overridden, connection
 * first, then host.
 */
package com.server.auditor.ssh.client.ssh.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.style.TerminalMetrics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.utils.hosts.TelnetHostPreparer;

import java.util.Arrays;

public class TerminalSettings extends ConnectionSettings {
    /* initial screen and grid size, replaced by the given or measured values in the constructor */
    private int screenWidth = 480;
    private int screenHeight = 640;
    private int columns = 80;
    private int rows = 20;

    /**
     * The font size in the style is in pixels, scaled by density, unlike the fontSize field, which
     * keeps the unscaled value.
     */
    private final TerminalMetrics style;

    private final int swipeTimer;
    private int backBufferSize;
    private final String emulation;
    private String colorScheme;
    private int fontSize;

    /**
     * Passes null for all four sizes, so the grid is always measured from the display.
     */
    public TerminalSettings(SharedPreferences prefs, AssetManager manager, Connection connection, float density) {
        this(prefs, manager, connection, null, null, null, null, density);
    }

    public TerminalSettings(SharedPreferences prefs, AssetManager manager, Connection connection, Integer screenWidth, Integer screenHeight, Integer columns, Integer rows, float density) {
        super(prefs);
        style = new TerminalMetrics();

        final String mTypeface = "fonts/SourceCodePro-Medium.ttf";
        Typeface tf = Typeface.create(Typeface.createFromAsset(manager,
                prefs.getString("fontTerminal", mTypeface)), 0);
        style.setTypeface(tf);
        int nSwipeTimer = prefs.getInt("swipe_timer_serverauditor", 2);
        String sizeDefaultFont = "8";
        String sizeBackBufferDef = "1000";
        String sizeFont = prefs.getString("fontSize", sizeDefaultFont);
        String sizeBackBuffer = prefs.getString("sizeBackBuffer", sizeBackBufferDef);
        int cFont = prefs.getInt("colorFont", -16777216);
        int cBack = prefs.getInt("colorBack", -1);

        int defColor = Color.argb(50, 0, 255, 0);
        int cursorColor = prefs.getInt("colorCursor", defColor);
        int selectionColor = prefs.getInt("colorSelection", Color.argb(100, 0, 0, 0));

        // A size that fails to parse falls back to the default string "1000".
        try {
            backBufferSize = Integer.parseInt(sizeBackBuffer);
        } catch (NumberFormatException nfe) {
            backBufferSize = Integer.parseInt(sizeBackBufferDef);
        }
        int fontSize;
        try {
            fontSize = Integer.parseInt(sizeFont);

        } catch (NumberFormatException nfe) {
            fontSize = Integer.parseInt(sizeDefaultFont);
        }
        // Only sizes from 2 to 72 are accepted. With density 2.0, "14" gives a style size of 28
        // and a fontSize of 14. "100" gives 24 and 12. "abc" falls back to "8" and gives 16 and 8.
        if (fontSize <= 72 && fontSize >= 2) {
            style.setFontSize(((int) (density * fontSize)));
            this.fontSize = fontSize;
        } else {
            style.setFontSize(((int) (density * 12)));
            this.fontSize = 12;
        }
        // A connection font size other than -1 replaces the style's pixel size. The fontSize field
        // is set further down.
        if ((connection != null)
                && (connection.getFontSize() != null)
                && (connection.getFontSize() != -1))
            style.setFontSize(((int) (density * connection.getFontSize())));
        style.setBackgroundColor(cBack);
        style.setForegroundColor(cFont);
        style.setCursorColor(cursorColor);
        style.setSelectionColor(selectionColor);
        emulation = prefs.getString("emulationkey", "xterm-256color");
        colorScheme = prefs.getString("color_scheme_settings", ColorSchemes.getDefaultColorScheme());
        style.setBackspaceType(false);
        if ((connection != null) && (connection.getBackspaceType() != null)) {
            style.setBackspaceType(connection.getBackspaceType());
        }
        // Becomes -1 when the stored hotkey value is not in the resource array.
        style.setHotkeysIndex(getHotkeysIndex(prefs));

        // All four values must be non-null to be used. If any one is missing, all four are
        // measured and the given ones are ignored.
        if (screenHeight != null && screenWidth != null && columns != null && rows != null) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.columns = columns;
            this.rows = rows;
        } else {
            // measure one character to derive the grid size from the display size
            final String testChar = "X";
            float[] width = new float[testChar.length()];
            Display display = ((WindowManager) TermiusApplication.getAppContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            Paint paint = new Paint();
            paint.setTextSize(style.getFontSize());
            paint.setTypeface(style.getTypeface());
            paint.getTextWidths(testChar, width);
            int charWidth = (int) width[0];
            int charHeight = paint.getFontMetricsInt().bottom
                    - paint.getFontMetricsInt().top;
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
            // Glyph widths are truncated to int. A 9.6 px glyph counts as 9, so a 1080 px wide
            // display gives 120 columns, and a 30 px line height on 1920 px gives 64 rows.
            this.columns = this.screenWidth / charWidth;
            this.rows = this.screenHeight / charHeight;
        }
        this.swipeTimer = nSwipeTimer;


        // A host is looked up only for a connection with a host id. If the adapter returns null,
        // the connection-only branch runs.
        Host host = null;
        if (connection != null && connection.getHostId() != null) {
            host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(connection.getHostId());
        }
        if (host != null) {
            // The connection is non-null here, because host is set only when it is. Local and ssh
            // connections are prepared with HostConfigurator and lose their telnet config. Telnet
            // connections are prepared the reverse way. Any other type leaves the host unchanged.
            switch (connection.getType()) {
                case local:
                case ssh:
                    HostConfigurator.configure(host);
                    host.setConfig(ConnectionType.telnet, null);
                    break;
                case telnet:
                    TelnetHostPreparer.prepare(host);
                    host.setConfig(ConnectionType.ssh, null);
                    break;
            }
            // A non-empty connection scheme wins, then a non-empty host scheme; otherwise the
            // preference or library default read above stays.
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            } else if (!TextUtils.isEmpty(host.getColorScheme())) {
                colorScheme = host.getColorScheme();
            }
            // These change only the fontSize field, not the pixel size already in style.
            if (connection.getFontSize() != null) {
                this.fontSize = connection.getFontSize();
            } else if (host.getFontSize() != null) {
                this.fontSize = host.getFontSize();
            }
        } else if (connection != null) {
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            }
            if (connection.getFontSize() != null) {
                this.fontSize = connection.getFontSize();
            }
        }
    }

    /**
     * Looks up the stored hotkey key, using the resource default when unset, and returns its
     * position in the resource value array.
     */
    private int getHotkeysIndex(SharedPreferences prefs) {
        Context context = TermiusApplication.getAppContext();
        String hotkeysSettingKey = prefs.getString(context.getString(R.string.settings_key_hotkeys_settings), context.getString(R.string.settings_hotkeys_default_value));
        return Arrays.asList(context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value)).indexOf(hotkeysSettingKey);
    }

    public int getBackBufferSize() {
        return backBufferSize;
    }

    public TerminalMetrics getStyle() {
        return style;
    }

    public String getEmulation() {
        return emulation;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getSwipeTimer() {
        return swipeTimer;
    }
}
