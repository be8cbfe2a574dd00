/*
 * A context-menu paste is flagged first, beforeTextChanged records the cursor, and onTextChanged
 * takes one of three paths: a shorter text clears one cell, a one-character insert fills the first
 * empty cell at or after the cursor, and a multi-character paste fills empty cells one character
 * at a time. Each path ends by rebuilding the text with mySetText() and moving the cursor with the
 * scan helpers, which skip the fixed mask characters. The rebuild re-enters the watcher, which
 * resets cursorIndex and isWholeReplace, so those shared fields change in the middle of an edit.
 * getResult and isEmpty read the finished state.
 */
package com.hp.hpsa;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Phone-number field held as a fixed 15-cell mask "+1(___)___-____". The text array is the source
 * of truth: after each edit the watcher writes the user's change into the cells and rewrites the
 * whole text. Each constructor sets up the mask and listeners.
 */
public class DivisionEditText extends EditText {

    /**
     * One string per cell; init puts the fixed "+", "1", "(", ")" and "-" in cells 0, 1, 2, 6 and
     * 10, and the other ten cells hold a digit or the placeholder.
     */
    private String[] text;
    private Integer length;
    private String delimiter;
    private String placeHolder;
    /**
     * Because beforeTextChanged also runs on each mySetText() re-entry, after a rebuild this holds
     * one past the cursor at that moment, not the value from the user's edit.
     */
    private int cursorIndex;

    /**
     * isPaste is set by the context-menu paste and cleared once the watcher has handled that edit.
     * isWholeReplace is set when the next change replaces all 15 characters at once.
     */
    private boolean isPaste;
    private boolean isWholeReplace;

    public DivisionEditText(Context context) {
        this(context, null);
    }

    /**
     * The flag is raised before super performs the paste, so the watcher callbacks fired by that
     * paste already see it; other menu items leave it unchanged.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            isPaste = true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * delimiter and placeHolder are set before init() because init copies them into the cells, and
     * the watcher is attached only after init() so building the mask does not run the edit logic.
     */
    public DivisionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        try{
            delimiter = "-";
            placeHolder = "_";
            init();


            this.addTextChangedListener(new DivisionTextWatcher());
            this.setOnFocusChangeListener(new DivisionFocusChangeListener());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public DivisionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        delimiter = "-";
        placeHolder = "_";
        init();
        this.addTextChangedListener(new DivisionTextWatcher());
        this.setOnFocusChangeListener(new DivisionFocusChangeListener());
    }

    /**
     * set control text
     */
    public void init(){
        length = 15;
        text = new String[length];
        if(length > 0){
            // Cells 3 to 5, 7 to 9 and 11 to 14 get the placeholder, the ten digit cells of
            // "+1(___)___-____"; during construction no watcher is attached yet, so mySetText()
            // here only sets the text.
            for(int i=0; i<length; i++){
                switch (i){
                    case 0:{
                        text[i] = "+";
                        break;
                    }
                    case 1:{
                        text[i] = "1";
                        break;
                    }
                    case 2:{
                        text[i] = "(";
                        break;
                    }
                    case 3:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 4:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 5:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 6:{
                        text[i] = ")";
                        break;
                    }
                    case 7:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 8:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 9:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 10:{
                        text[i] = delimiter;
                        break;
                    }
                    case 11:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 12:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 13:{
                        text[i] = placeHolder;
                        break;
                    }
                    case 14:{
                        text[i] = placeHolder;
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
            mySetText();

            // With no digits entered, endOfEnteredDigits() returns 2 because it counts the fixed
            // "1" in cell 1, so the cursor starts just before "(".
            mySetSelection();
        }
    }

    /**
     * get number string
     */
    public String getResult(){
        // Only placeholders and "-" are dropped, so the fixed "+", "1", "(" and ")" stay:
        // "+1(555)123-4567" gives "+1(555)1234567", and "+1(55_)___-____" gives "+1(55)".
        StringBuffer result = new StringBuffer();
        for (String str : text){
            if(!placeHolder.equals(str) && !delimiter.equals(str)){
                result.append(str);
            }
        }
        return result.toString();
    }

    /**
     * set text
     */
    public void mySetText(String str){
        // str must have at least 15 characters or charAt throws; only the first 15 go into the
        // cells, while setText shows the whole string and, once the watcher is attached, runs it
        // like any other edit.
        for (int index=0; index<this.length;index++){
            text[index] = String.valueOf(str.charAt(index));
        }
        setText(str);
    }

    /**
     * set text
     */
    public void mySetText(){
        // Once the watcher is attached, this setText re-enters it with a full 15-character
        // replacement. Neither edit branch acts then, but beforeTextChanged resets cursorIndex and
        // sets isWholeReplace.
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : text){
            stringBuilder.append(str);
        }
        setText(stringBuilder.toString());
    }

    /**
     * set cursor
     */
    private void mySetSelection() {
        mySetSelection(endOfEnteredDigits());
    }

    /**
     * set cursor point
     */
    private void mySetSelection(int index) {
        // setSelection throws IndexOutOfBoundsException outside 0 to the text length; the callers
        // here pass 0 to 15 after the text has been rebuilt to 15 characters.
        this.setSelection(index);
    }

    /**
     * Returns the index of the first placeholder from selectionStart - 1 on, or -1
     */
    private int findPlaceholder(int selectionStart) {
        int index = -1;
        // Starting at selectionStart - 1 means selectionStart must be at least 1; filled cells and
        // mask characters are skipped, so with cursorIndex 7 (cursor just before ")") the scan
        // passes cell 6 and returns 7 if it is empty.
        for (int i = selectionStart-1; i < this.length; i++ ) {
            if(placeHolder.equals(this.text[i])){
                index = i;
                break;
            }
        }
        return index;
    }

    private int findPlaceholderBefore(int selectionStart) {
        int index = -1;
        // The scan runs up from cell 0, so it returns the lowest empty cell below selectionStart,
        // not the nearest one, or -1 if all of them are filled.
        for (int i = 0; i < selectionStart; i++ ) {
            if(placeHolder.equals(this.text[i])){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * position right after the last entered digit
     */
    private int endOfEnteredDigits() {
        int index = 0;
        // index ends one past the last cell that is not "+", "(", ")", "-" or a placeholder; the
        // fixed "1" counts as such a cell, so with 555 in cells 3 to 5 the result is 6.
        for (int i = 0; i < this.length; i++ ) {
            if("+".equals(this.text[i])
                    ||placeHolder.equals(this.text[i])
                    ||delimiter.equals(this.text[i])
                    ||")".equals(this.text[i])
                    ||"(".equals(this.text[i])){
            }else{
                index = i + 1;
            }
        }
        return index;
    }

    /**
     * position of the next placeholder from selectionStart - 1 on, or the text length
     */
    private int nextPlaceholderOrEnd(int selectionStart) {
        // Same rule as findPlaceholder: selectionStart must be at least 1. With no placeholder
        // left, the cursor goes to 15, the end of the text.
        int index = this.length;
        // Example: with cells 7 to 9 filled, a call with 10 checks cell 9, then the "-" in cell
        // 10, and returns 11, so the cursor jumps over the delimiter.
        for (int i = selectionStart - 1; i < this.length; i++ ) {
            if(this.placeHolder.equals(this.text[i])){
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isEmpty() {
        // Compares the displayed text, not the cells, with the literal empty mask, so it is true
        // only while all ten digit cells hold the placeholder and the fixed characters are
        // unchanged.
        return TextUtils.equals("+1(___)___-____", getText().toString());
    }

    /**
     * play on focus change listener
     */
    private class DivisionFocusChangeListener implements OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The next typed character still goes to the first empty cell, cell 3 on an empty
                // mask, because cursorIndex becomes 1 and findPlaceholder scans from cell 0.
                DivisionEditText.this.mySetSelection(0);
            }
        }
    }

    /**
     * text watcher
     */
    private class DivisionTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // cursorIndex is one past the cursor before the edit, which is the cell just after the
            // typed character. findPlaceholder and nextPlaceholderOrEnd subtract the 1 again.
            cursorIndex = DivisionEditText.this.getSelectionStart()+1;
            // A 15-character replacement that is not a paste is how a mySetText() rebuild shows up
            // here; during a paste the flag is cleared.
            if(!isPaste
                    && after == 15) {
                isWholeReplace = true;
            } else {
                isWholeReplace = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //delete - Android Keyboard
            if(!isPaste && s.length() < length) {
                int index = getSelectionStart();
                String deleteStr = text[index];
                // Backspacing over the "-" in cell 10 clears cell 9 instead and leaves the cursor
                // at 9.
                if(delimiter.equals(deleteStr)){
                    index--;
                }
                text[index] = placeHolder;
                // Mask cells are restored right after being cleared, so deleting "+", "1", "(" or
                // ")" changes only the cursor; deleting ")" leaves the text as it was with the
                // cursor at 6.
                if(index == 0){
                    text[0] = "+";
                }
                if(index == 1){
                    text[1] = "1";
                }
                if(index == 2){
                    text[2] = "(";
                }
                if(index == 6){
                    text[6] = ")";
                }
                // If the cleared cell follows the "-", the cursor moves before it: clearing cell
                // 11 leaves the cursor at 10.
                if((index - 1) >= 0){
                    if(delimiter.equals(text[index - 1])){
                        index--;
                    }
                }
                // The rebuild restores all 15 characters, so its re-entry into the watcher does
                // not take this branch again.
                mySetText();
                mySetSelection(index);
            }
            //add - Android Keyboard
            if(count == 1) {
                if(isPaste && isWholeReplace) {
                    cursorIndex = DivisionEditText.this.getSelectionStart();
                }
                isWholeReplace = false;

                // Pasting with the cursor at the end (cursorIndex 16) clears all ten digit cells
                // and restarts at cursorIndex 1, so the scan begins at cell 0 and the character
                // goes into cell 3.
                if(isPaste && cursorIndex > length) {
                    text[3] = placeHolder;
                    text[4] = placeHolder;
                    text[5] = placeHolder;
                    text[7] = placeHolder;
                    text[8] = placeHolder;
                    text[9] = placeHolder;
                    text[11] = placeHolder;
                    text[12] = placeHolder;
                    text[13] = placeHolder;
                    text[14] = placeHolder;
                    cursorIndex = 1;
                }
                isPaste = false;

                // With no empty cell at or after the cursor the character is dropped; either way
                // the rebuild from the cells removes the extra character the insert added. Typing
                // 5 with the cursor at 3 on an empty mask fills cell 3 and leaves the cursor at 4.
                int index = findPlaceholder(cursorIndex);
                if(index != -1) {
                    String allStr = s.toString();
                    String inputStr = allStr.substring(start, start+1);
                    text[index] = inputStr;
                }
                mySetText();
                mySetSelection(nextPlaceholderOrEnd(cursorIndex));
            }

            //Copy & Paste of more than one character
            if(count != 1 && isPaste) {
                isPaste = false;
                String inputStr = s.toString().substring(start, start + count);
                // The pasted run, taken from start to start + count in s, is cut to 10 characters,
                // the number of digit cells.
                if(inputStr.length() > 10){
                    inputStr = inputStr.substring(0, 10);
                }
                char[] strChar = inputStr.toCharArray();
                for(int i=0; i < strChar.length; i++) {
                    // From the second character on, isWholeReplace was set by the previous
                    // mySetText(), so the loop moves on from the current selection.
                    if(isWholeReplace) {
                        cursorIndex = DivisionEditText.this.getSelectionStart();
                    }
                    isWholeReplace = false;

                    // Only the first pass can see cursorIndex above 15, from a paste at the end of
                    // the text; later passes take it from the selection, which is at most 15.
                    if(cursorIndex > length) {
                        text[3] = placeHolder;
                        text[4] = placeHolder;
                        text[5] = placeHolder;
                        text[7] = placeHolder;
                        text[8] = placeHolder;
                        text[9] = placeHolder;
                        text[11] = placeHolder;
                        text[12] = placeHolder;
                        text[13] = placeHolder;
                        text[14] = placeHolder;
                        cursorIndex = 1;
                    }

                    // When no empty cell is found, that character is dropped. Pasting 5551234567
                    // with the cursor at the end yields "+1(555)123-4567".
                    int index = findPlaceholder(cursorIndex);
                    if(index != -1) {
                        text[index] = String.valueOf(strChar[i]);
                        mySetText();
                        // The next pass reads this selection back as its cursorIndex, so each
                        // character goes to the empty cell after the one just filled.
                        mySetSelection(nextPlaceholderOrEnd(index + 1));
                    } else {
                        mySetText();
                        mySetSelection(nextPlaceholderOrEnd(cursorIndex));
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
