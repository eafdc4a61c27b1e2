/*
 * Turns push-client callbacks into actions on the NotificationService. Received content is handed
 * to BroadcastListenerService as a "json_data" extra through startService. The registration and
 * keep-alive return codes treat 10 as success. Exceptions and failed keep-alives disconnect, reset
 * the client id to "0" and start listening again.
 */
package com.gallano.taxi.broadcast;

import android.content.Intent;
import android.util.Log;

import com.gallano.taxi.service.BroadcastListenerService;
import com.ixlerex.push.client.MessageReceiver;
import com.mimerel.client.NotificationService;

import java.util.Map;

public class MessageReceiverImpl implements MessageReceiver {

    private final String TAG = getClass().getSimpleName();

    private NotificationService notificationService;

    public MessageReceiverImpl(NotificationService a_notificationService) {
        this.notificationService=a_notificationService;
    }

    /**
     * recv推送消息
     */
    @Override
    public void receive(Map<String, String> parserparams, String appid, String content) {
        // A null params map throws here, before anything is forwarded.
        Log.e(TAG, "Message arg0:"+parserparams.toString());
        Log.e(TAG, "Message arg1:"+appid+",arg2:"+content);

        // The content is converted to bytes and back with the platform default charset before
        // being sent on.
        byte[] payload = content.getBytes();

        if (payload != null) {
            String data = new String(payload);

            Log.d("GexinSdkDemo", "Got Payload:" + data);


            Intent intent = new Intent();
            // Explicitly targets BroadcastListenerService, using the notification service as the
            // context that starts it.
            intent.setClass(notificationService, BroadcastListenerService.class);
            intent.putExtra("json_data", data);
            notificationService.startService(intent);
        }
    }


    /**
     * 发送的消息返回码
     */
    @Override
    public void applyReturn(int returnCode) {
        System.out.println("Message applyReturn="+returnCode);
        // On success (10) the client id is refreshed before the listener connects. Any other code
        // only disconnects, and this class makes no retry.
        if (returnCode==10) {
            notificationService.getXmppManager().refreshClientid();
            notificationService.startListenerService();//注册消息推送成功后连接xmpp监听消息
        }else{
            notificationService.disconnect();//注册消息推送失败
        }
    }

    /**
     * 异常监听
     */
    @Override
    public void exceptionCaught(Throwable t) {
        System.out.println("Message exceptionCaught="+t.toString());
        // Same reset sequence as a failed keep-alive: disconnect, clear the id to "0", then
        // restart the listener.
        notificationService.disconnect();
        notificationService.getXmppManager().setClientid("0");
        notificationService.startListenerService();
    }

    /**
     * 心跳返回码，非10时重新连接
     */
    @Override
    public void keepAliveReturn(int returnCode) {
        System.out.println("Message keepAliveReturn="+returnCode);
        if(returnCode!=10){
            notificationService.disconnect();
            notificationService.getXmppManager().setClientid("0");
            notificationService.startListenerService();
        }
    }


}
