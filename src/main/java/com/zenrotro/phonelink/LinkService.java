package com.zenrotro.phonelink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class LinkService extends Service {
 static final String[] DOMAINS={
  "goofish.com","taobao.com","alicdn.com","alipay.com","dingtalk.com","mmstat.com"
 };
 ConnectivityManager cm;
 PowerManager.WakeLock wake;
 PeerConnectionFactory factory;
 JSONObject config; String device; volatile boolean running=false; MobileBusiness business;
 volatile Network cellular; ConnectivityManager.NetworkCallback callback;
 volatile PeerConnection peer; volatile DataChannel control;
 volatile String epoch=""; volatile boolean answerSent=false;
 volatile boolean linked=false; volatile long lastDirectPing=0;
 volatile String phoneIp="",verifiedIp="",iceState="new";
 volatile long phoneIpAt=0,verifiedAt=0,lastIpAttempt=0;
 volatile boolean ipBusy=false; // 只允许一次 IP 查询排队
 volatile long offerStarted=0, lastStats=0;
 volatile JSONObject iceStats=new JSONObject();
 final Object answerLock=new Object();
 volatile String phase="STOPPED";
 volatile JSONObject natProbe=new JSONObject(); volatile long lastNat=0; volatile boolean natBusy=false;
 long after=0,lastHello=0; ScheduledExecutorService polling;
 ExecutorService workers=new ThreadPoolExecutor(0,40,30,TimeUnit.SECONDS,new SynchronousQueue<>());
 ConcurrentHashMap<String,Pipe> pipes=new ConcurrentHashMap<>();

 /**
  * Format is "YDP2." followed by URL-safe base64 JSON, capped at 6000 characters. The server must
  * be https with no user info and an empty path, because request paths are appended to it
  * directly.
  */
 static JSONObject parse(String code)throws Exception{
  if(!code.startsWith("YDP2.")||code.length()>6000)throw new Exception();
  JSONObject o=new JSONObject(new String(Base64.decode(code.substring(5),Base64.URL_SAFE|Base64.NO_WRAP),StandardCharsets.UTF_8));
  URL u=new URL(o.getString("server"));
  if(o.getInt("v")!=2||!u.getProtocol().equals("https")||u.getUserInfo()!=null||!u.getPath().isEmpty()||
   !o.getString("room").matches("[a-f0-9]{32}")||!o.getString("phone").matches("[a-f0-9]{64}")||
   !o.getString("secret").matches("[a-f0-9]{64}"))throw new Exception();
  // One to three STUN entries, each starting with "stun:" and without spaces.
  JSONArray stun=o.getJSONArray("stun"); if(stun.length()<1||stun.length()>3)throw new Exception();
  for(int i=0;i<stun.length();i++)if(!stun.getString(i).startsWith("stun:")||stun.getString(i).contains(" "))throw new Exception();
  return o;
 }
 @Override public void onCreate(){super.onCreate();cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
  NotificationManager m=getSystemService(NotificationManager.class);
  m.createNotificationChannel(new NotificationChannel("link","专属手机网络",NotificationManager.IMPORTANCE_LOW));
  startForeground(1,notification("正在启动移动网络连接"));
 }
 @Override public int onStartCommand(Intent intent,int f,int id){
  if(running){
   if(intent!=null&&"check_ip".equals(intent.getAction())){ checkOwnIp(); probeNetwork(); }
   // Clearing epoch lets the next offer through even if it reuses the old epoch, and lastHello=0
   // makes the next poll send hello at once.
   if(intent!=null&&"reconnect".equals(intent.getAction())){ closePeer(); epoch=""; lastHello=0; phase="WAITING_PC"; status("已请求重新协商，等待电脑连接"); }
   return START_STICKY;
  }
  try{ config=parse(getSharedPreferences("link",MODE_PRIVATE).getString("code","")); device=getSharedPreferences("agent-device",MODE_PRIVATE).getString("device",getSharedPreferences("link",MODE_PRIVATE).getString("device","")); if(device.isEmpty()){device=UUID.randomUUID().toString();getSharedPreferences("link",MODE_PRIVATE).edit().putString("device",device).apply();}
  business=new MobileBusiness(this);
  PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).setEnableInternalTracer(false).createInitializationOptions());
  // 忽略以太网、Wi-Fi、VPN 和回环网卡，只走移动数据
  PeerConnectionFactory.Options fop=new PeerConnectionFactory.Options(); fop.networkIgnoreMask=PeerConnectionFactory.Options.ADAPTER_TYPE_ETHERNET|PeerConnectionFactory.Options.ADAPTER_TYPE_WIFI|PeerConnectionFactory.Options.ADAPTER_TYPE_VPN|PeerConnectionFactory.Options.ADAPTER_TYPE_LOOPBACK;
  factory=PeerConnectionFactory.builder().setOptions(fop).createPeerConnectionFactory();
  // The wake lock has no timeout. It is held until onDestroy.
  running=true; wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ZenrotroPhone:direct"); wake.acquire();
  callback=new ConnectivityManager.NetworkCallback(){
   // Only a cellular network is taken. The old IP is cleared because a new network may have a
   // different one. Binding the process makes default sockets use it.
   @Override public void onAvailable(Network n){NetworkCapabilities cap=cm.getNetworkCapabilities(n); if(cap!=null&&cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){cellular=n;phoneIp="";phoneIpAt=0;cm.bindProcessToNetwork(n); phase="WAITING_PC"; status("移动数据已连接，等待电脑配对 / 直连"); checkOwnIp(); probeNetwork();}}
   // Runs closePeer on a worker because it is synchronized with onOffer and disposes the peer.
   // This keeps the network callback thread from blocking.
   @Override public void onLost(Network n){if(n.equals(cellular)){phase="NO_CELLULAR"; cellular=null;phoneIp="";phoneIpAt=0;workers.execute(()->closePeer());status("手机流量中断，电脑对应账号将断网");}}
  };
  cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),callback);
  // A fixed delay means a poll blocked by 10 s timeouts never overlaps the next one.
  polling=Executors.newSingleThreadScheduledExecutor(); polling.scheduleWithFixedDelay(this::poll,0,2,TimeUnit.SECONDS);
  phase="WAITING_CELLULAR"; status("等待移动数据；不使用 Wi-Fi 作为账号出口"); return START_STICKY;
  }catch(Exception e){status("无法启动，请检查配对码、网络权限和移动数据");stopSelf(); return START_NOT_STICKY;}
 }
 Notification notification(String s){
  Intent stop=new Intent(this,StopReceiver.class);
  PendingIntent p=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  return new Notification.Builder(this,"link").setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("鱼店手机直连 · 移动数据专属出口").setContentText(s).setOngoing(true).setContentIntent(p).addAction(android.R.drawable.ic_menu_close_clear_cancel,"停止",PendingIntent.getBroadcast(this,1,stop,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build();
 }
 void status(String s){getSharedPreferences("link",MODE_PRIVATE).edit().putString("status",s).putBoolean("connected",linked).putString("phone_ip",phoneIp).putLong("phone_ip_at",phoneIpAt).putString("verified_ip",verifiedIp).putLong("verified_at",verifiedAt).putString("ice_state",iceState).putString("phase",phase).putString("ice_stats",iceStats.toString()).putBoolean("service_running",running).apply();getSystemService(NotificationManager.class).notify(1,notification(s));}
 JSONObject info(String type)throws Exception{return new JSONObject().put("type",type).put("cellular",cellReady()).put("ip",phoneIp).put("ip_checked_at",phoneIpAt).put("ice_state",iceState).put("version","1.2.0").put("epoch",epoch).put("phase",phase).put("ice_stats",iceStats).put("nat_probe",natProbe);}
 /**
  * ipBusy allows one query at a time. lastIpAttempt is set up front, so after a failure poll
  * retries 60 s later instead of every tick.
  */
 void checkOwnIp(){if(ipBusy||!cellReady())return;ipBusy=true;lastIpAttempt=System.currentTimeMillis();
  workers.execute(()->{
   try{
   Network n=cellular;
   HttpURLConnection con=(HttpURLConnection)n.openConnection(new URL(config.getString("server")+"/v1/ip"));
   con.setConnectTimeout(8000);con.setReadTimeout(8000);con.setInstanceFollowRedirects(false);
   try{
    if(con.getResponseCode()!=200)throw new IOException();
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    // The body is capped at 2048 bytes.
    try(InputStream in=con.getInputStream()){byte[] b=new byte[512];int n2;while((n2=in.read(b))!=-1){out.write(b,0,n2);if(out.size()>2048)throw new IOException();}}
    JSONObject o=new JSONObject(out.toString("UTF-8"));
    String ip=o.getString("ip");
    if(!ip.matches("[0-9a-fA-F:.]{3,64}")||!publicAddress(InetAddress.getByName(ip)))throw new IOException();
    // The result is dropped if the cellular network changed during the query.
    if(!n.equals(cellular))throw new IOException();
    phoneIp=ip;phoneIpAt=System.currentTimeMillis()/1000;
    if(linked)status("已连接 · 加密直连在线");else if(peer==null)status("手机流量在线，等待电脑直连");
    sendSignal(info("diagnostic"));
   }finally{con.disconnect();}
  }catch(Exception e){getSharedPreferences("link",MODE_PRIVATE).edit().putString("ip_error","手机公网IP查询失败，可手动重试").apply();}
  finally{ipBusy=false;}});
 }
 /**
  * Same single-flight rule as checkOwnIp, and the result is dropped if the network changed.
  */
 void probeNetwork(){if(natBusy||!cellReady())return;natBusy=true;lastNat=System.currentTimeMillis();workers.execute(()->{try{Network n=cellular;JSONObject p=NetworkProbe.run(n,new URL(config.getString("server")).getHost());if(n.equals(cellular)){natProbe=p;getSharedPreferences("link",MODE_PRIVATE).edit().putString("nat_diagnostic",p.optString("summary")).apply();sendSignal(info("diagnostic"));}}catch(Exception ignored){}finally{natBusy=false;}});}
 void directReady(){phase="ONLINE";linked=true;lastDirectPing=System.currentTimeMillis();getSharedPreferences("link",MODE_PRIVATE).edit().putLong("direct_ping_elapsed",SystemClock.elapsedRealtime()).apply();status("已连接 · 加密直连在线");}
 /**
  * Capabilities are checked again, since a Network object can outlive its cellular transport.
  */
 boolean cellReady(){Network n=cellular;NetworkCapabilities c=n==null?null:cm.getNetworkCapabilities(n);return running&&c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);}
 /**
  * The computer holds its lease while linked and a ping came within PC_LEASE_MS.
  */
 boolean pcReady(){return linked&&AgentLoopPolicy.fresh(System.currentTimeMillis(),lastDirectPing,AgentLoopPolicy.PC_LEASE_MS);}
 JSONObject request(String method,String query,JSONObject body)throws Exception{
  Network n=cellular; if(!cellReady()||n==null)throw new IOException();
  HttpURLConnection con=(HttpURLConnection)n.openConnection(new URL(config.getString("server")+"/v1/rooms/"+config.getString("room")+"/phone/signals"+query));
  con.setConnectTimeout(10000);con.setReadTimeout(10000);con.setInstanceFollowRedirects(false);con.setRequestMethod(method);
  con.setRequestProperty("Authorization","Bearer "+config.getString("phone"));con.setRequestProperty("X-Device-ID",device);
  try{if(body!=null){byte[]b=body.toString().getBytes(StandardCharsets.UTF_8);con.setDoOutput(true);con.setRequestProperty("Content-Type","application/json");con.setFixedLengthStreamingMode(b.length);try(OutputStream o=con.getOutputStream()){o.write(b);}}
  // Any status other than 200 throws. 409 and 410 also explain the cause to the user.
  int code=con.getResponseCode(); if(code!=200){ if(code==409)status("此手机或通道已绑定其他账号，请先在电脑端解除旧绑定"); if(code==410)status("首次配对码已过期，请在电脑端刷新配对码"); throw new IOException("Signal "+code);} ByteArrayOutputStream ba=new ByteArrayOutputStream();
  // The response is capped at 220000 bytes.
  try(InputStream in=con.getInputStream()){byte[] b=new byte[8192];int n2;while((n2=in.read(b))!=-1){ba.write(b,0,n2);if(ba.size()>220000)throw new IOException();}}
  return new JSONObject(ba.toString("UTF-8"));}finally{con.disconnect();}
 }
 /**
  * 64 hex characters become a 32-byte AES key, two characters per byte, so "0a" gives 10.
  */
 byte[] secret()throws Exception{String s=config.getString("secret");byte[] b=new byte[32];for(int i=0;i<32;i++)b[i]=(byte)Integer.parseInt(s.substring(i*2,i*2+2),16);return b;}
 /**
  * A fresh 12-byte nonce per message, with the room as AAD, so a payload made for another room
  * fails to decrypt. Output is base64 of nonce, ciphertext and 16-byte tag: 100 bytes of JSON give
  * 128 bytes, which is 172 characters.
  */
 String encrypt(JSONObject msg)throws Exception{byte[] nonce=new byte[12];new SecureRandom().nextBytes(nonce);Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(secret(),"AES"),new GCMParameterSpec(128,nonce));c.updateAAD(config.getString("room").getBytes(StandardCharsets.UTF_8));byte[] ct=c.doFinal(msg.toString().getBytes(StandardCharsets.UTF_8));ByteBuffer b=ByteBuffer.allocate(nonce.length+ct.length);b.put(nonce).put(ct);return Base64.encodeToString(b.array(),Base64.NO_WRAP);}
 /**
  * The first 12 bytes are the nonce. A wrong key, room or tampered payload makes doFinal throw.
  */
 JSONObject decrypt(String p)throws Exception{byte[] raw=Base64.decode(p,Base64.NO_WRAP);Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.DECRYPT_MODE,new SecretKeySpec(secret(),"AES"),new GCMParameterSpec(128,Arrays.copyOfRange(raw,0,12)));c.updateAAD(config.getString("room").getBytes(StandardCharsets.UTF_8));return new JSONObject(new String(c.doFinal(raw,12,raw.length-12),StandardCharsets.UTF_8));}
 void sendSignal(JSONObject msg)throws Exception{request("POST","",new JSONObject().put("payload",encrypt(msg)));}
 /**
  * The heartbeat is written even while cellular is down, so the UI can tell a live service from a
  * dead one.
  */
 void poll(){if(running)getSharedPreferences("link",MODE_PRIVATE).edit().putBoolean("service_running",true).putLong("service_heartbeat_elapsed",SystemClock.elapsedRealtime()).apply();if(running&&business!=null)business.poll();if(!running||!cellReady())return;if(System.currentTimeMillis()-lastIpAttempt>60000)checkOwnIp();if(peer!=null&&System.currentTimeMillis()-lastStats>10000)collectStats();
 // After 35 s without a link this only reports the state. The peer stays open until ICE fails or a
 // new offer comes.
 if(peer!=null&&!linked&&offerStarted>0&&System.currentTimeMillis()-offerStarted>35000){phase="DIRECT_BLOCKED";status("直连尚未成功：ICE穿透受阻，检查UDP/IPv6或运营商NAT；不会走中转");}
 // A linked peer must see a ping within 12 s or it is torn down.
 if(linked&&System.currentTimeMillis()-lastDirectPing>12000){closePeer();status("电脑心跳超时，已断开直连");}
 try{if(peer!=null&&!answerSent)sendAnswer(epoch); JSONObject r=request("GET","?after="+after,null); JSONArray a=r.getJSONArray("items");
 // The cursor advances before decrypting, so undecryptable items are not fetched again. An offer
 // is used only when its ts is within 90 s either way and its epoch differs from the current one.
 for(int i=0;i<a.length();i++){JSONObject it=a.getJSONObject(i);after=Math.max(after,it.getLong("id"));try{JSONObject msg=decrypt(it.getString("payload"));if("offer".equals(msg.optString("type"))&&Math.abs(System.currentTimeMillis()/1000-msg.optLong("ts"))<90&&!msg.optString("epoch").equals(epoch))onOffer(msg);}catch(Exception ignored){}}
 if(System.currentTimeMillis()-lastHello>15000){lastHello=System.currentTimeMillis();sendSignal(info("hello"));}
 if(!r.optBoolean("peer_online")&&peer!=null){closePeer();status("电脑暂时离线，等待重新直连");}}
 catch(Exception e){if(control==null||control.state()!=DataChannel.State.OPEN)status("等待信令服务器，电脑对应账号保持断网");}
 }
 synchronized void onOffer(JSONObject msg)throws Exception{
  // The previous peer is closed first. Every observer below compares currentEpoch with epoch, so
  // callbacks from a replaced peer do nothing.
  closePeer();epoch=msg.getString("epoch");final String currentEpoch=epoch;answerSent=false;iceStats=new JSONObject();phase="CONNECTING";offerStarted=System.currentTimeMillis();List<PeerConnection.IceServer> servers=new ArrayList<>();JSONArray stun=config.getJSONArray("stun");for(int i=0;i<stun.length();i++)servers.add(PeerConnection.IceServer.builder(stun.getString(i)).createIceServer());
  // TCP candidates are disabled, so only UDP paths are tried.
  PeerConnection.RTCConfiguration cfg=new PeerConnection.RTCConfiguration(servers);cfg.networkPreference=PeerConnection.AdapterType.CELLULAR;cfg.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;cfg.tcpCandidatePolicy=PeerConnection.TcpCandidatePolicy.DISABLED;
  peer=factory.createPeerConnection(cfg,new PeerConnection.Observer(){
   @Override public void onSignalingChange(PeerConnection.SignalingState s){}
   @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){if(!epoch.equals(currentEpoch))return;iceState=s.toString().toLowerCase(Locale.ROOT);try{workers.execute(()->{try{sendSignal(info("diagnostic"));}catch(Exception e){}});}catch(Exception ignored){}
    // DISCONNECTED is handled like FAILED. The epoch is checked again on the worker, because a
    // newer offer may already own the peer.
    if(s==PeerConnection.IceConnectionState.FAILED||s==PeerConnection.IceConnectionState.DISCONNECTED)workers.execute(()->{if(!epoch.equals(currentEpoch))return;phase="DIRECT_BLOCKED";collectStats();closePeer();status("直连穿透失败 · 账号保持断网，等待下一轮协商");});}
   @Override public void onIceConnectionReceivingChange(boolean b){}
   @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s){if(s==PeerConnection.IceGatheringState.COMPLETE)sendAnswer(currentEpoch);}
   // Each candidate also retries the answer. sendAnswer allows only one per epoch.
   @Override public void onIceCandidate(IceCandidate c){workers.execute(()->{try{if(epoch.equals(currentEpoch))sendSignal(new JSONObject().put("type","candidate").put("epoch",currentEpoch).put("sdpMid",c.sdpMid).put("sdpMLineIndex",c.sdpMLineIndex).put("candidate",c.sdp));sendAnswer(currentEpoch);}catch(Exception ignored){}});}
   @Override public void onIceCandidatesRemoved(IceCandidate[] c){}
   @Override public void onAddStream(MediaStream s){}
   @Override public void onRemoveStream(MediaStream s){}
   // Only one "control" channel and at most 24 "tcp-" pipes are kept. Any other channel is closed.
   @Override public void onDataChannel(DataChannel dc){if(!epoch.equals(currentEpoch)){dc.close();return;}if(dc.label().equals("control")){control=dc;dc.registerObserver(new DataChannel.Observer(){
    @Override public void onBufferedAmountChange(long l){} @Override public void onStateChange(){if(dc.state()==DataChannel.State.CLOSED){linked=false;status("直连数据通道已断开");}}
    // A ping counts as liveness only while cellular is usable. Otherwise it is answered with
    // "offline".
    @Override public void onMessage(DataChannel.Buffer b){if(b.binary)return;try{byte[] d=new byte[b.data.remaining()];b.data.get(d);JSONObject m=new JSONObject(new String(d,StandardCharsets.UTF_8));String t=m.optString("type");if(t.equals("ping")){if(cellReady())directReady();sendText(dc,info(cellReady()?"pong":"offline"));}else if(t.equals("ready")){directReady();}else if(t.equals("egress_verified")){verifiedIp=m.getString("ip");verifiedAt=m.getLong("checked_at");status("已连接 · 电脑已核验手机代理出口");}else if(t.equals("command")&&business!=null)workers.execute(()->business.handle(m));}catch(Exception ignored){}}
   });}else if(dc.label().startsWith("tcp-")&&pipes.size()<24){Pipe p=new Pipe(dc,currentEpoch);pipes.put(dc.label(),p);dc.registerObserver(p);}else dc.close();}
   @Override public void onRenegotiationNeeded(){}
  });
  if(peer==null)throw new IOException();PeerConnection pc=peer;pc.setRemoteDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription d){}public void onCreateFailure(String s){}public void onSetFailure(String s){status("直连描述无效");}public void onSetSuccess(){pc.createAnswer(new SdpObserver(){public void onSetSuccess(){}public void onSetFailure(String s){}public void onCreateFailure(String s){status("直连应答失败");}public void onCreateSuccess(SessionDescription d){
    pc.setLocalDescription(new SdpObserver(){public void onCreateSuccess(SessionDescription x){}public void onSetSuccess(){if(pc.iceGatheringState()==PeerConnection.IceGatheringState.COMPLETE)sendAnswer(currentEpoch);}public void onCreateFailure(String s){}public void onSetFailure(String s){status("直连协商失败");}},d);}},new MediaConstraints());}},new SessionDescription(SessionDescription.Type.OFFER,msg.getString("sdp")));
  status("正在建立电脑与手机直连，不使用流量中转");}
 void sendAnswer(String currentEpoch){
  // Runs under answerLock so the candidate and gathering paths can't both post. The epoch is
  // checked again after the network send, since an offer may replace it. A failure clears
  // answerSent so poll retries. An SDP without any a=candidate line is never sent.
  workers.execute(()->{synchronized(answerLock){try{PeerConnection p=peer;if(p==null||!epoch.equals(currentEpoch)||answerSent||p.getLocalDescription()==null)return;String sdp=p.getLocalDescription().description;if(!sdp.contains("a=candidate:"))return;sendSignal(new JSONObject().put("type","answer").put("epoch",currentEpoch).put("sdp",sdp));if(!epoch.equals(currentEpoch))return;answerSent=true;if(!linked){phase="ICE_CHECKING";status("手机应答已发送 · 正在检查直连路径");}}catch(Exception e){if(epoch.equals(currentEpoch)){answerSent=false;status("应答发送失败，将重试；账号仍断网");}}}});}
 /**
  * Counters are summed over all candidate pairs. A report for an older epoch is ignored.
  */
 void collectStats(){PeerConnection p=peer;String e=epoch;if(p==null)return;lastStats=System.currentTimeMillis();try{p.getStats(report->{if(!epoch.equals(e))return;try{int pairs=0,succ=0;long req=0,rreq=0,resp=0;Iterator<RTCStats> it=report.getStatsMap().values().iterator();while(it.hasNext()){RTCStats s=it.next();if(!"candidate-pair".equals(s.getType()))continue;pairs++;Map<String,Object> m=s.getMembers();if("succeeded".equals(m.get("state")))succ++;Object a=m.get("requestsSent"),b=m.get("requestsReceived"),c=m.get("responsesReceived");if(a instanceof Number)req+=((Number)a).longValue();if(b instanceof Number)rreq+=((Number)b).longValue();if(c instanceof Number)resp+=((Number)c).longValue();}iceStats=new JSONObject().put("requests_sent",req).put("requests_received",rreq).put("responses_received",resp).put("pairs",pairs).put("succeeded",succ);getSharedPreferences("link",MODE_PRIVATE).edit().putString("ice_stats",iceStats.toString()).apply();workers.execute(()->{try{sendSignal(info("diagnostic"));}catch(Exception ignored){}});}catch(Exception ignored){}});}catch(Exception ignored){}}
 /**
  * The peer is cleared before close and dispose, so other threads read null instead of a disposed
  * connection.
  */
 synchronized void closePeer(){linked=false;verifiedIp="";verifiedAt=0;getSharedPreferences("link",MODE_PRIVATE).edit().putBoolean("connected",false).putString("verified_ip","").putLong("verified_at",0).apply();for(Pipe p:pipes.values())p.close();pipes.clear();control=null;PeerConnection p=peer;peer=null;if(p!=null){p.close();p.dispose();}}
 boolean sendText(DataChannel dc,JSONObject j){return dc.send(new DataChannel.Buffer(ByteBuffer.wrap(j.toString().getBytes(StandardCharsets.UTF_8)),false));}
 /**
  * For IPv4 this rejects 0/8, 224 and above, 100.64/10, 198.18/15 and 192.0/16. For IPv6 it
  * rejects fc00::/7 and a zero first byte. Any other address length passes.
  */
 static boolean publicAddress(InetAddress a){if(a.isAnyLocalAddress()||a.isLoopbackAddress()||a.isSiteLocalAddress()||a.isLinkLocalAddress()||a.isMulticastAddress())return false;byte[] b=a.getAddress();if(b.length==4){int x=b[0]&255,y=b[1]&255;return x!=0&&x<224&&!(x==100&&y>=64&&y<=127)&&!(x==198&&(y==18||y==19))&&!(x==192&&y==0);}if(b.length==16)return (b[0]&0xfe)!=0xfc&&(b[0]&255)!=0;return true;}
 /**
  * Only port 443 is allowed. The signal server host matches exactly. A listed domain matches
  * itself or any subdomain, so m.taobao.com passes and nottaobao.com does not. Otherwise the host
  * must be a public IP literal.
  */
 boolean allowed(String host,int port){if(port==443){try{if(host.equals(new URL(config.getString("server")).getHost()))return true;}catch(Exception ignored){}}if(port!=443||host.length()>253)return false;host=host.toLowerCase(Locale.ROOT);for(String d:DOMAINS)if(host.equals(d)||host.endsWith("."+d))return host.matches("[a-z0-9.-]+");try{return host.matches("[0-9a-f:.]+")&&publicAddress(InetAddress.getByName(host));}catch(Exception e){return false;}}
 /**
  * The first text message is the open header and later text is ignored. Binary data before that, a
  * chunk over 65536 bytes, or a full 64-slot queue closes the pipe, because the sender gets no
  * backpressure.
  */
 class Pipe implements DataChannel.Observer{volatile Socket s;DataChannel dc;String owner;volatile boolean stopped=false,opened=false;ArrayBlockingQueue<byte[]> q=new ArrayBlockingQueue<>(64);Pipe(DataChannel d,String e){dc=d;owner=e;}public void onBufferedAmountChange(long l){}public void onStateChange(){if(dc.state()==DataChannel.State.CLOSED)close();}public void onMessage(DataChannel.Buffer b){int n=b.data.remaining();byte[] d=new byte[n];b.data.get(d);if(!b.binary){if(!opened){opened=true;workers.execute(()->open(d));}}else if(n>65536||!opened||!q.offer(d))close();}
  /**
   * Everything a resolved name maps to must be public, not just the address used, and only the
   * first is dialed. Stopped is rechecked after the 12 s connect because close can run meanwhile.
   * The reader waits while the channel holds over 524288 bytes, up to 15 s, before failing. The
   * buffer is copied because it is reused. Any failure sends {"ok":false}, even after {"ok":true}.
   */
  void open(byte[] h){try{JSONObject t=new JSONObject(new String(h,StandardCharsets.UTF_8));String host=t.getString("host");int port=t.getInt("port");if(!allowed(host,port)||!cellReady()||!epoch.equals(owner))throw new IOException();Network n=cellular;InetAddress[] all=n.getAllByName(host);if(all.length==0)throw new IOException();for(InetAddress a:all)if(!publicAddress(a))throw new IOException();Socket socket=n.getSocketFactory().createSocket();s=socket;socket.connect(new InetSocketAddress(all[0],port),12000);socket.setTcpNoDelay(true);socket.setKeepAlive(true);if(stopped)throw new IOException();sendText(dc,new JSONObject().put("ok",true));Thread writer=new Thread(()->{try{OutputStream out=socket.getOutputStream();while(!stopped&&cellReady()){byte[] d=q.poll(2,TimeUnit.SECONDS);if(d!=null)out.write(d);}}catch(Exception ignored){}finally{close();}},"phone-tcp-write");writer.setDaemon(true);writer.start();InputStream in=socket.getInputStream();byte[] buf=new byte[16384];while(!stopped&&cellReady()&&epoch.equals(owner)){int c=in.read(buf);if(c==-1)break;long deadline=System.currentTimeMillis()+15000;while(dc.bufferedAmount()>524288&&!stopped){if(System.currentTimeMillis()>deadline)throw new IOException();Thread.sleep(20);}if(stopped||dc.state()!=DataChannel.State.OPEN||!dc.send(new DataChannel.Buffer(ByteBuffer.wrap(Arrays.copyOf(buf,c)),true)))break;}}catch(Exception e){try{sendText(dc,new JSONObject().put("ok",false));}catch(Exception ignored){}}finally{close();}}
  /**
   * Idempotent through stopped, so the writer, the reader and onStateChange can all call it. The
   * entry is removed from pipes by label.
   */
  void close(){if(stopped)return;stopped=true;Socket socket=s;if(socket!=null)try{socket.close();}catch(Exception ignored){}q.clear();dc.close();pipes.remove(dc.label());}}
 /**
  * running is cleared first so poll, cellReady and the pipes stop before teardown.
  */
 @Override public void onDestroy(){running=false;phase="STOPPED";if(polling!=null)polling.shutdownNow();closePeer();if(callback!=null)try{cm.unregisterNetworkCallback(callback);}catch(Exception ignored){}cm.bindProcessToNetwork(null);if(wake!=null&&wake.isHeld())wake.release();if(factory!=null)factory.dispose();workers.shutdownNow();if(business!=null)business.close();getSharedPreferences("link",MODE_PRIVATE).edit().putString("status","已停止手机代理，电脑对应账号保持断网").putString("phase","STOPPED").putBoolean("service_running",false).apply();stopForeground(true);getSystemService(NotificationManager.class).cancel(1);super.onDestroy();}
 @Override public IBinder onBind(Intent i){return null;}
 public static class StopReceiver extends BroadcastReceiver{@Override public void onReceive(Context c,Intent i){c.stopService(new Intent(c,LinkService.class));
  // The agent is switched off and the watchdog cancelled, or the watchdog would start it again.
  try{AgentControl.save(c,false,AgentControl.current(c).code);}catch(Exception ignored){}AgentSupport.cancel(c);}}
}
