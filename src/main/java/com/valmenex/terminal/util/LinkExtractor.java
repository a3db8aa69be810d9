package com.valmenex.terminal.util;

import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.session.TerminalSession;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts links from the terminal output.
 */
public class LinkExtractor {

    private long[][] cells;
    private int rows;
    private int columns;

    /**
     * Constructs a new {@link LinkExtractor} over the whole cell buffer of
     * the terminal emulator.
     * <p>
     * Links are searched in the requested line joined with the line above
     * and the lines below it, in order to capture links wrapped over
     * several lines.
     *
     * @param terminalSession A TerminalSession instance from which the
     *                        extractor will extract link candidates
     */
    public LinkExtractor(TerminalSession terminalSession) {
        cells = terminalSession.getEmulator().getLineBuffer();

        rows = cells.length;
        // Assumes at least one row; an empty cell buffer throws here.
        columns = cells[0].length;
    }

    /**
     * Checks if the terminal output contains any links at the given column,
     * and if yes, returns the list of them.
     *
     * @param x A column of the terminal screen for which the links are to be extracted
     * @param line A string with the joined lines from the terminal
     * @return An {@code ArrayList} with links (as {@code String}) extracted
     */
    private ArrayList<String> findLinks(int x, String line) {

        ArrayList<String> links = new ArrayList<String>();

        // A pattern for finding the URL's:
        Pattern linkPattern = Pattern.compile(
                "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()" +
                        "|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]"
        );

        // URL's finder:
        Matcher linksMatcher = linkPattern.matcher(line);

        // Searching the line entry. Could be that it has several URL's
        while (linksMatcher.find()) {

            // Columns of the link start and end, widened by 2 cells on
            // each side.
            int linkStart  = linksMatcher.start() % columns - 2;
            int linkEnd = linksMatcher.end() % columns + 2;

            double startRowRatio = linksMatcher.start() * 1.0 / columns;
            double endRowRatio = linksMatcher.end() * 1.0 / columns;

            // Used to compare the rows of the link start and end.
            DecimalFormat df = new DecimalFormat(".");
            df.setRoundingMode(RoundingMode.DOWN);

            String link = linksMatcher.group();
            if (link.startsWith("(") && link.endsWith(")")) {
                link = link.substring(1, link.length() - 1);
            }

            if (df.format(startRowRatio).equals(df.format(endRowRatio))) {
                // On a single row, x must fall within the widened span; with columns 80 and a
                // match at 10..30, x from 8 to 32 qualifies.
                if (linkStart <= x && x <= linkEnd) {
                    links.add(link);
                }
            } else {
                // The link spans several rows
                if (linkStart <= x || x <= linkEnd) {
                    links.add(link);
                }
            }
        }

        return links;

    }

    private char[] decodeRow(long[] row) {

        if (row == null) return null;

        int columns = row.length;
        char[] result = new char[columns];

        for(int csrc = 0; csrc < columns; ++csrc)
        {
            long cell = row[csrc];
            result[csrc] = CellCodec.getChar(cell);
            int size = 1;

            // Decode the following cells that share the attributes of this one
            for(int xn = 1; csrc + xn < columns; xn ++)
            {
                long nextCell = row[csrc + xn];
                char c = CellCodec.getChar(nextCell);
                // Only the high bits above the low 16 are compared, so the run groups cells with
                // equal attributes; the character itself sits in the low 16 bits.
                if((cell & ~0xffff) != (nextCell & ~0xffff))
                {
                    break;
                }
                result[csrc + size] = c;
                size++;
            }
            // Skips the cells already filled by the inner loop.
            csrc += size - 1;
        }

        return result;
    }

    /**
     * Appends to {@code acc} the continuation of a word that does not end
     * on {@code charLine}, taken from the rows below it.
     */
    private String extendWord(String acc, char[] charLine, long[][] linesBelow, int lineNum, int deltaIndex) {
        // The check uses the last column or the row's last char if the row is shorter; a space
        // there means the word ended on this row.
        if (charLine[columns - 1 < charLine.length ? columns - 1 : charLine.length - 1] != ' ' && lineNum < rows - deltaIndex) {
            // lineNum plus deltaIndex is the next row below; for getLinksAt's y with deltaIndex 2,
            // this is row y+2.
            String nextLineBg = String.valueOf(decodeRow(linesBelow[lineNum + deltaIndex]));

            Pattern p = Pattern.compile("\\s");
            Matcher m = p.matcher(nextLineBg);

            if (m.find()) {
                String[] arr = nextLineBg.split("\\s+");

                if (arr.length > 0) {
                    acc = acc.concat(arr[0]);
                }
            } else {
                acc = acc.concat(nextLineBg);

                acc = extendWord(
                        acc,
                        charLine,
                        linesBelow,
                        lineNum,
                        deltaIndex + 1
                );
            }
        }

        return acc;
    }

    /**
     * Extract list of links from terminal's line at the given X, Y
     * coordinates.
     *
     * @param x A terminal's column number.
     * @param y A terminal's row number.
     * @return A List of links that were found in the line
     */
    public ArrayList<String> getLinksAt(int x, int y) {
        
        // Negative y is not checked and reaches cells[y-1] or cells[y] only for y >= 0.
        if (y >= rows) return new ArrayList<String>();

        String concat = "";

        if (y > 0) {
            concat = concat.concat(String.valueOf(decodeRow(cells[y-1])));
        }

        if (y < rows) {
            concat = concat.concat(String.valueOf(decodeRow(cells[y])));
        }

        if (y+1 < rows) {
            char[] charLine = decodeRow(cells[y+1]);
            concat = concat.concat(String.valueOf(charLine));

            concat = extendWord(
                    concat,
                    charLine,
                    cells,
                    y,
                    2
            );
        }

        // x is compared with columns of the joined rows above, at and below y, plus any word
        // continuation beyond them.
        return findLinks(x, concat);
    }
}
