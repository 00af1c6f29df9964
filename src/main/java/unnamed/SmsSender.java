package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {
    private String address = "0";
    private byte type = 0;
    private String message = null;
    private GameEngine engine;

    public SmsSender(String address, String message, GameEngine engine, byte type) {
        this.address = address;
        this.engine = engine;
        this.message = message;
        this.type = type;
        System.out.println(new StringBuffer("Send SMS,Address:").append(address).append(",Msg:").append(message).toString());
        // The thread starts last, after every field is set, because run reads these fields.
        new Thread(this).start();
    }

    public final void run() {
        MessageConnection msgConn = null;
        try {
            String url = this.address;

            msgConn = (MessageConnection) Connector.open(new StringBuffer("sms://").append(url).toString());
            TextMessage msg = (TextMessage) msgConn.newMessage("text");
            msg.setPayloadText(message);
            msgConn.send(msg);
        } catch (Exception e) {
            this.engine.handler.onAction(1133, null);
            return;
        }

        // Closing is checked on its own, so a failed close reports 1133 even though the message
        // was already sent.
        try {
            msgConn.close();
        } catch (Exception ex) {
            this.engine.handler.onAction(1133, null);
            return;
        }
        // Type selects the success outcome: 0 unlocks the full version (1134), 1 revives the hero
        // and adds items (1138), 2 to 7 also add buff entries, and 8 removes the last sprite. Any
        // other type does nothing.
        switch (this.type) {
            case 1:
                this.engine.handler.onAction(1138, null);
                break;
            case 2:
                this.engine.handler.onAction(1139, null);
                // Types 2 and 3 add ten entries and then call refreshBuffs. Types 4 to 7 add five
                // entries and do not refresh.
                for (int i = 0; i < 10; i++) {
                    ResourceManager.addBuff(3, 0);
                }
                ResourceManager.refreshBuffs();
                break;
            case 3:
                this.engine.handler.onAction(1139, null);
                for (int i = 0; i < 10; i++) {
                    ResourceManager.addBuff(4, 0);
                }
                ResourceManager.refreshBuffs();
                break;
            case 4:
                this.engine.handler.onAction(1139, null);
                for (int i = 0; i < 5; i++) {
                    ResourceManager.addBuff(7, 0);
                }
                break;
            case 5:
                this.engine.handler.onAction(1139, null);
                for (int i = 0; i < 5; i++) {
                    ResourceManager.addBuff(8, 0);
                }
                break;
            case 6:
                this.engine.handler.onAction(1139, null);
                for (int i = 0; i < 5; i++) {
                    ResourceManager.addBuff(9, 0);
                }
                break;
            case 7:
                this.engine.handler.onAction(1139, null);
                for (int i = 0; i < 5; i++) {
                    ResourceManager.addBuff(10, 0);
                }
                break;
            case 0:
                this.engine.handler.onAction(1134, null);
                break;
            case 8:
                this.engine.removeLastSprite();
                this.engine.handler.onAction(1153, null);
        }

    }
}
