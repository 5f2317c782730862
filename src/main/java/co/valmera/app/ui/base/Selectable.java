/*
 * An interface for list items with an id, a display name and a selection flag that can change,
 * parcelled between screens.
 */
package co.valmera.app.ui.base;

import android.os.Parcelable;

/**
 * An item of a pick-list: shown by its name and carrying its own selected state, so the list
 * keeps what was picked when it travels between screens.
 */
public interface Selectable extends Parcelable {
    String getItemId();

    String getItemName();

    boolean isSelected();

    void setSelected(boolean selected);
}
