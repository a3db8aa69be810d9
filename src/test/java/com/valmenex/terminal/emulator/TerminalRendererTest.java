/*
 * Paints a 10-by-3 emulator into a bitmap through render with default TerminalMetrics, after
 * writing two cells on background 41 and two with default attributes, then samples one pixel in
 * each group.
 */
package com.valmenex.terminal.emulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.parser.OutputWriter;
import com.valmenex.terminal.style.TerminalMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * The screen drawn as TerminalView draws it: emulator.render on the view's canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalRendererTest {

    @Test
    public void cellsArePaintedInTheSchemesColours() {
        final TerminalEmulator emulator = TerminalFactory.create("xterm", 10, 3);
        final TerminalMetrics metrics = new TerminalMetrics();
        emulator.setFontMetrics(metrics);
        new OutputWriter(emulator).write("\033[41m  \033[0m  ");

        final int cw = metrics.getCharWidth();
        final int ch = metrics.getCharHeight();
        final Bitmap bitmap = Bitmap.createBitmap(10 * cw, 4 * ch, Bitmap.Config.ARGB_8888);
        emulator.render(new Canvas(bitmap));

        // The sample row sits two pixels above ch minus getCellBottom, inside the first text row;
        // columns 1 and 3 are sampled at their horizontal centres.
        final int middle = ch - metrics.getCellBottom() - 2;
        // Background 41 is drawn in the scheme's colour 1.
        assertEquals(ColorSchemes.getScheme("Default").getColor(1), bitmap.getPixel(cw + cw / 2, middle));
        assertEquals(ColorSchemes.getScheme("Default").getDefaultBackgroundColor(),
                bitmap.getPixel(3 * cw + cw / 2, middle));
    }
}
