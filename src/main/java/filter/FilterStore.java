package filter;

import java.util.HashMap;

/**
 * The sort and filter choices of the uploads list, shared by every visit of that screen. The
 * state map holds a Boolean under each key the uploads query reads; exactly one sort key is true.
 */
public class FilterStore {

    private static final String[] SORT_KEYS = {"sortAlphabeticallyAsc", "sortAlphabeticallyDesc",
            "sortByDateAsc", "sortByDateDesc"};

    private static final String[] FILTER_KEYS = {"filterByStatusQueued", "filterByStatusUploaded",
            "filterByStatusUploading", "filterByStatusNoStatus", "filterByTypeVideo",
            "filterByTypePhoto", "filterByTypeNative", "filterByTypeImported"};

    private static final FilterStore instance = new FilterStore();

    private final HashMap<String, Boolean> state = new HashMap<>();

    private boolean panelVisible;

    private FilterStore() {
        reset();
    }

    public static FilterStore getInstance() {
        return instance;
    }

    public HashMap getState() {
        return state;
    }

    public boolean isPanelVisible() {
        return panelVisible;
    }

    public void setPanelVisible(boolean visible) {
        panelVisible = visible;
    }

    /** No filter, newest first. */
    public void reset() {
        for (String key : FILTER_KEYS) {
            state.put(key, false);
        }
        selectSort("sortByDateDesc");
    }

    /** True when a filter is set or the order is not the default one. */
    public boolean isFilterActive() {
        for (String key : FILTER_KEYS) {
            if (state.get(key)) {
                return true;
            }
        }
        return !state.get("sortByDateDesc");
    }

    private void selectSort(String selected) {
        for (String key : SORT_KEYS) {
            state.put(key, key.equals(selected));
        }
    }

    public void selectAlphaAsc() {
        selectSort("sortAlphabeticallyAsc");
    }

    public void selectAlphaDesc() {
        selectSort("sortAlphabeticallyDesc");
    }

    public void selectDateAsc() {
        selectSort("sortByDateAsc");
    }

    public void selectDateDesc() {
        selectSort("sortByDateDesc");
    }

    public void setQueuedFilter(boolean on) {
        state.put("filterByStatusQueued", on);
    }

    public void setUploadedFilter(boolean on) {
        state.put("filterByStatusUploaded", on);
    }

    public void setUploadingFilter(boolean on) {
        state.put("filterByStatusUploading", on);
    }

    public void setNoStatusFilter(boolean on) {
        state.put("filterByStatusNoStatus", on);
    }

    public void setVideoFilter(boolean on) {
        state.put("filterByTypeVideo", on);
    }

    public void setPhotoFilter(boolean on) {
        state.put("filterByTypePhoto", on);
    }

    public void setNativeFilter(boolean on) {
        state.put("filterByTypeNative", on);
    }

    public void setImportedFilter(boolean on) {
        state.put("filterByTypeImported", on);
    }
}
