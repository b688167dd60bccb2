package client.app.core.adapter;

// FriendItemListener - Row actions of the friends list; index is the adapter position.
public interface FriendItemListener {
    void onAddClick(int index);

    void onDeleteClick(int index);

    void onItemClick(int index);
}
