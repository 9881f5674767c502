/*
 * Filters channel matches as the search text changes: each change rebuilds displayList from
 * allMatches, keeping entries whose name or category contains the typed text, then tells the
 * adapter to redraw. displayList is cleared and refilled in place, so any holder of that same list
 * object sees the filtered rows.
 */
package com.fenvozo.glass;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Locale;

/** Live filters the channel list by name or category as the user types. */
public class ChannelSearchWatcher implements TextWatcher {

    List<ChannelMatch> allMatches;
    List<ChannelMatch> displayList;
    ArrayAdapter<ChannelMatch> adapter;

    public ChannelSearchWatcher(List<ChannelMatch> allMatches, List<ChannelMatch> displayList,
                                ArrayAdapter<ChannelMatch> adapter) {
        this.allMatches = allMatches;
        this.displayList = displayList;
        this.adapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The query is lower-cased and trimmed, so "  News " matches a name such as "World News";
        // a blank or whitespace-only query restores the full list.
        String query = s.toString().toLowerCase(Locale.US).trim();
        displayList.clear();

        if (query.isEmpty()) {
            displayList.addAll(allMatches);
        } else {
            for (ChannelMatch match : allMatches) {
                // name must not be null here; a null category is treated as empty text, which
                // never contains a non-empty query.
                String nameLower = match.name.toLowerCase(Locale.US);
                String catLower = match.categoryName != null
                        ? match.categoryName.toLowerCase(Locale.US) : "";
                if (nameLower.contains(query) || catLower.contains(query)) {
                    displayList.add(match);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
