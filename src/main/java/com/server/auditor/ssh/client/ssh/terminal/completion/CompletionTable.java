/*
 * Fills and drives the three fixed rows of the completion popup's table. attachTable must run
 * before the other view methods: it picks colors from the style set earlier and looks up the three
 * rows and their text views. refresh hides every row, then binds one row per item in list order.
 * Each bound row has the typed prefix highlighted and a RowClickListener that reports the row
 * index to the RowSelectionListener. focusNext, focusPrevious and clickFocused let key input move
 * through the rows and choose one.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valmenex.terminal.completion.CompletionItem;
import com.server.auditor.ssh.client.R;

import java.util.List;

public class CompletionTable {

    /**
     * Stored by reference from the constructor, so changes the caller makes to the list appear on
     * the next refresh.
     */
    private List<CompletionItem> items;
    /**
     * Count of leading characters drawn bold in highlightColor, applied on the next refresh.
     */
    private int highlightLength = 0;
    private TableLayout tableLayout;
    private TableRow rows[];
    private TextView rowTexts[];
    private RowSelectionListener listener;
    private String style = "Material Light";
    /**
     * Resolved color values, 0 until attachTable runs.
     */
    private int textColor = 0;
    private int highlightColor = 0;


    public CompletionTable(List<CompletionItem> items){
        this.items = items;
    }

    /**
     * The prefix span is applied only when the text is at least highlightLength long, so an item
     * shorter than the prefix is shown unstyled. Example: with highlightLength 2 and item "ls
     * -la", "ls" is bold.
     */
    private void bindRow(int i){
        CompletionItem item = getItem(i);
        Spannable span = new SpannableString(item.toString());
        if (span.length() >= highlightLength){
            span.setSpan(new ForegroundColorSpan(highlightColor), 0,
                    highlightLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    highlightLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        rows[i].setVisibility(View.VISIBLE);
        rowTexts[i].setText(span);
        rowTexts[i].setTextColor(textColor);
        if (item.hasIdent()) {
            // For items with an ident, the styled text is replaced by a plain "Snippet: " label,
            // which drops the highlight.
            rowTexts[i].setText(String.format("Snippet: %s", item.toString()));
        }
        // A new listener is set on each bind, so the row reports the index of the item it
        // currently shows.
        rows[i].setOnClickListener(new RowClickListener(this, i));
    }

    public CompletionItem getItem(int index){
        return items.get(index);
    }

    /**
     * Clicks the focused row through its click listener, so the choice reaches onRowClick the same
     * way a tap does; with no focused row nothing happens.
     */
    public void clickFocused(){
        View currentFocus = tableLayout.getFocusedChild();
        if (currentFocus != null){
            currentFocus.performClick();
        }
    }

    /**
     * Only the index is forwarded, and without a listener the click is dropped.
     */
    final void onRowClick(int rowIndex, View view){
        if (listener != null){
            listener.onRowSelected(rowIndex);
        }
    }

    /**
     * Both styles share one text color; only highlightColor depends on style.
     */
    public void attachTable(TableLayout table){
        if (style.equals("Material Light")) {
            highlightColor = ContextCompat.getColor(table.getContext(),
                    R.color.additional_keyboard_btn_text_color_light);
            textColor = ContextCompat.getColor(table.getContext(),
                    R.color.label_like_hint_text_color);
        } else {
            highlightColor = ContextCompat.getColor(table.getContext(),
                    R.color.additional_keyboard_btn_text_color_dark);
            textColor = ContextCompat.getColor(table.getContext(),
                    R.color.label_like_hint_text_color);
        }
        tableLayout = table;
        rows = new TableRow[3];
        rowTexts = new TextView[3];
        // Rows row1 to row3 map to indexes 0 to 2, the same indexes bindRow and RowClickListener
        // use.
        rows[0] = (TableRow) tableLayout.findViewById(R.id.row1);
        rows[1] = (TableRow) tableLayout.findViewById(R.id.row2);
        rows[2] = (TableRow) tableLayout.findViewById(R.id.row3);
        rowTexts[0] = (TextView) tableLayout.findViewById(R.id.row1_text1);
        rowTexts[1] = (TextView) tableLayout.findViewById(R.id.row2_text1);
        rowTexts[2] = (TextView) tableLayout.findViewById(R.id.row3_text1);

        tableLayout.requestFocus();
    }

    public void setListener(RowSelectionListener listener){
        this.listener = listener;
    }

    public void setStyle(String style){
        this.style = style;
    }

    /**
     * With no focused row, focus goes to the first child, as in focusNext. Otherwise it moves to
     * the nearest focusable view above, and stays put when none is found.
     */
    public void focusPrevious(){
        View currentFocus = tableLayout.getFocusedChild();
        if (currentFocus == null){
            tableLayout.getChildAt(0).requestFocus();
        }else{
            View candidate = currentFocus.focusSearch(View.FOCUS_UP);
            if (candidate != null){
                candidate.requestFocus();
            }
        }
    }

    public void setHighlightLength(int highlightLength){
        this.highlightLength = highlightLength;
    }

    /**
     * True only when a child row, not the table itself, holds focus.
     */
    public boolean hasFocus(){
        return tableLayout.getFocusedChild() != null;
    }

    public void focusTable() {
        tableLayout.requestFocus();
    }


    public void focusNext(){
        View currentFocus = tableLayout.getFocusedChild();
        if (currentFocus == null){
            tableLayout.getChildAt(0).requestFocus(); // focus first row if no focus at all
        }else{
            // At the last row a null result leaves focus where it is.
            View candidate = currentFocus.focusSearch(View.FOCUS_DOWN);
            if (candidate != null){
                candidate.requestFocus();
            }
        }
    }


    public void refresh(){
        for (TableRow row : rows){
            // Hiding all rows first keeps rows beyond the current item count hidden, and bindRow
            // makes each used row visible again.
            row.setVisibility(View.GONE);
        }
        for (int i = 0; i < items.size(); i++){
            bindRow(i);
        }
        // keep focus on the table if a row was focused
        if (tableLayout.getFocusedChild() != null){
            tableLayout.requestFocus();
        }
    }

    /**
     * Receives the index of the chosen row, which equals the item's index in items.
     */
    public interface RowSelectionListener{
        void onRowSelected(int index);
    }
}
