/*
 * Holds one incoming message for a notification: the sender id, the message type, its text and the
 * sender's UsersItem. Callers must set userItem before building the text, because
 * getNotificationText reads its name.
 */
package com.welnerex.myvo_chat;

public class NotificationMessage{
    int userID;
    int type;// 0 == text, 1 == image, 2 == voice, 3 == video
    String message;
    public UsersItem userItem;

    public NotificationMessage(int userID, int type, String message) {
        this.userID = userID;
        this.type = type;
        this.message = message;

    }



    /**
     * Gives "name: text" for text messages and "name: type label" for image, video or voice
     * messages, using labels from the service's string resources; any other type gives an empty
     * string.
     */
    public String getNotificationText(NotificationMessage notificationMessage, Connection_service context){
        String messageString="";

        if (notificationMessage.type == ChatMessage.type_message) {
            messageString = notificationMessage.userItem.name + ": " + notificationMessage.message;
        } else if (notificationMessage.type == ChatMessage.type_image) {
            messageString = notificationMessage.userItem.name + ": " + context.getResources().getString(R.string.type_image);
        } else if (notificationMessage.type == ChatMessage.type_video) {
            messageString = notificationMessage.userItem.name + ": " + context.getResources().getString(R.string.type_video);
        } else if (notificationMessage.type == ChatMessage.type_voice) {
            messageString = notificationMessage.userItem.name + ": " + context.getResources().getString(R.string.type_voice);
        }
return messageString;
    }
}
