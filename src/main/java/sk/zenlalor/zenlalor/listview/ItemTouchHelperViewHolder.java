package sk.zenlalor.zenlalor.listview;

/**
 * Lets a row show, then drop, its active look during a drag.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Implementations should update the item view to indicate it's
     * active state.
     */
    void onItemSelected();

    /**
     * Called when the item's active state should be cleared.
     */
    void onItemClear();
}
