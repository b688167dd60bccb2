package app.core.common.adapter;

// SuggestionListener - Row actions of the search list; idx is the adapter position.
public interface SuggestionListener {
    void onFriendRequest(int idx);

    void onRemove(int idx);

    void onIgnore(int position);
}
