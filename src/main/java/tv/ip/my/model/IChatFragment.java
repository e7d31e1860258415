package tv.ip.my.model;

import tv.ip.my.util.AudioPlayer;

/**
 * What a chat bubble (ChatAttachment) asks of the screen that shows it: open a profile, a link, a
 * channel or a marketplace item, select messages, and play an audio message.
 */
public interface IChatFragment {
    void showProfile(String nick);

    void openWebView(String href);

    void notifyDataSetChanged();

    void openChannel(String href);

    void openMarketplaceView(String marketplaceId);

    void selectMessage(int position, boolean isLongPress);

    boolean isMessageSelected(ChatMessage message);

    boolean isSelectionModeActive();

    void startMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder);

    void stopMediaPlayer();

    void resumeMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder);

    void pauseMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder);

    AudioPlayer getAudioPlayer();

    AudioPlayer.AudioPlayerInterface getAudioPlayerInterface();
}
