package ca.valnotia.twitchintegration.chat;

// An emote's id and where it starts and ends in a chat message
public class EmoteObj {
    public String id;
    public int startPos;
    public int endPos;

    public EmoteObj(String id, int startPos, int endPos) {
        this.id = id;
        this.startPos = startPos;
        this.endPos = endPos;
    }
}
