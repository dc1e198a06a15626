/*
 * A single shared driver wraps the swipe library's SwipeHandler and SwipeManager and passes their
 * events to registered listeners. The library calls OnSwipeEvent, which posts the event code as a
 * Message to handler. The handler switches on that code, updates isConnected, shows toasts when
 * isViewMessage is set, and calls the ISwipeListener methods on each listener. addListener must
 * run with an Activity before events flow, because it hooks that activity, starts watching and
 * sets the context the toasts use. A listener that throws during delivery is removed.
 */
package kr.co.gallevel.common.driver.swipe;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seldelia.handler.SEvent;
import com.seldelia.handler.SResult;
import com.seldelia.handler.SwipeHandler;
import com.seldelia.manager.SwipeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeDriver implements SwipeHandler.OnSwipeEventCallback {
	//싱글톤 객체
	private static SwipeDriver instance = null;
	
	public static SwipeHandler swipe = null;
	
	public static SwipeManager swipemanager = null;
	
	private Context context;
	private Activity activity;
	private boolean isConnected;
	/**
	 * Each listener is stored as both key and value, so the map works as a set and adding the same
	 * listener twice keeps one entry.
	 */
	private Map<SwipeHandler.OnSwipeEventCallback, SwipeHandler.OnSwipeEventCallback> map = null;
	private boolean isViewMessage;
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Delivery runs over a copy, because removeListener can take a throwing listener out
			// of map while the loop is still running.
			List<SwipeHandler.OnSwipeEventCallback> list = new ArrayList<SwipeHandler.OnSwipeEventCallback>(map.values());
			// data and count stay "" and 0 except in the MSR and barcode case, so plug, unplug and
			// the default branch pass no read data.
			String data = "";
			int count =0;
			// Each message carries its own event in msg.what, so two quick events are both delivered.
			int val = msg.what;
			
			switch(val){
				case SEvent.SEVENT_UNPLUG:
					isConnected = false;
					if(isViewMessage) {
						Toast.makeText(context, "Swipe기기가 연결되어있지 않습니다.", Toast.LENGTH_SHORT).show();
					}
					for(SwipeHandler.OnSwipeEventCallback l : list){
						try{
							if(l instanceof ISwipeListener) {
								ISwipeListener listener = (ISwipeListener)l;
								listener.disconnectedDevice(instance);
							}
						}catch(Exception e){
							// removeListener also calls swipe.FreeAction on the most recent
							// activity, not only on the map.
							removeListener(l);
						}
					}
				break;
				case SEvent.SEVENT_PLUG:
					isConnected = true;
					if(isViewMessage) {
						Toast.makeText(context, "Swipe기기가 연결되었습니다.", Toast.LENGTH_SHORT).show();
					}
					for(SwipeHandler.OnSwipeEventCallback l : list){
						try{
							if(l instanceof ISwipeListener) {
								ISwipeListener listener = (ISwipeListener)l;
								listener.connectedDevice(instance);
							}
						}catch(Exception e){
							removeListener(l);
						}
					}					
				break;
				case SEvent.SEVENT_MSR:
				case SEvent.SEVENT_BARCODE:
					data = swipemanager.GetBarCodeData();
					if(data == null){
						data = "";
					}
					// count is the character length of the read data: "1234" gives 4, and a null
					// read has already become "", which gives 0.
					count = data.length();
					if(data.equals("")){
						count = 0;
					}
					// SRESULT_OK delivers the battery level first and then the data. Any other
					// result asks listeners to read the card again.
					switch(swipe.GetResult()){
						case SResult.SRESULT_OK:
							for(SwipeHandler.OnSwipeEventCallback l : list){
								try{
									if(l instanceof ISwipeListener) {
										ISwipeListener listener = (ISwipeListener)l;
										listener.battLife(swipemanager.GetBatteryLife());
										listener.OnSwipeEvent(val, count, data);
									}
								}catch(Exception e){
									// Only this branch logs the exception before it drops the
									// listener.
									Log.e("EXCEPTIOn",e.toString());
									removeListener(l);
								}
							}
						break;
						default:
							if(isViewMessage) {
								Toast.makeText(context, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
								Log.d("SwipeApp","Error !!!");
							}
							for(SwipeHandler.OnSwipeEventCallback l : list){
								try{
									if(l instanceof ISwipeListener) {
										ISwipeListener listener = (ISwipeListener)l;
										// A failed read sends retryRead first and the battery
										// level after it, the reverse of the order in the success
										// branch.
										listener.retryRead(instance);
										listener.battLife(swipemanager.GetBatteryLife());
									}
								}catch(Exception e){
									removeListener(l);
								}
							}
						break;
					}
				break;
				default:
					// Bit 0x80 is logged as a parity error and bit 0x40 as a length error. A code
					// with both bits, such as 0xC0, shows two toasts.
					if((val&0x80) == 0x80){
						if(isViewMessage) {
							Toast.makeText(context, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
							Log.d("SwipeApp","Parity Error !!!");
						}
					}
					if((val&0x40) == 0x40){
						if(isViewMessage) {
							Toast.makeText(context, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
							Log.d("SwipeApp","Length Error !!!");
						}
					}
					// Every event code not matched above reaches listeners as retryRead and then
					// OnSwipeEvent, with count 0 and empty data.
					for(SwipeHandler.OnSwipeEventCallback l : list){
						try{
							if(l instanceof ISwipeListener) {
								ISwipeListener listener = (ISwipeListener)l;
								listener.retryRead(instance);
								listener.OnSwipeEvent(val, count, data);
							}
						}catch(Exception e){
							removeListener(l);
						}
					}
				break;
			}
		}
	};
	
	//Swipe기기를 사용하기 위한 이벤트 핸들러를 생성
	private SwipeDriver(Context context)
	{
		// The context argument goes only to SwipeHandler. The context field used by the toasts
		// stays null until addListener sets it.
		map = new HashMap<SwipeHandler.OnSwipeEventCallback, SwipeHandler.OnSwipeEventCallback>();
		isViewMessage = true;
		//Swipe기기를 사용하기 위한 Manager생성
		swipemanager= new SwipeManager();
		//Swipe기기를 사용하기 위한 Handler생성
		swipe= new SwipeHandler(context);
		//디코딩 타입 설정
		swipe.SetDecodeType(SwipeHandler.DECODE_BARCODE);
		//Swipe 기기를 사용하기 위한 Callback 정의
		swipe.setOnEventSwipeCallback(this);
	}
	
	//싱글톤 객체생성 (최초에 한 번 생성함)
	public static SwipeDriver getInstance (Context context){
		// Only the first call builds the driver. Later calls return that instance and ignore their
		// context.
		if (instance == null){
			instance = new SwipeDriver(context);
		}
		return instance;
	}
	
	/**
	 * When false, this turns off the toasts and also the "SwipeApp" debug logs that share the same
	 * checks.
	 */
	public void isViewMessage (boolean is){
		isViewMessage = is;
	}
	
	public boolean isConnected (){
		return isConnected;
	}
	
	public void 카드유효성체크 (boolean 유효성체크){
		swipe.setValidCheck(유효성체크);
	}
	
	//리스너를 등록하고 Swipe 기기 감시를 시작
	public void addListener ( SwipeHandler.OnSwipeEventCallback setlistener , Activity activity){
		//현재 활성화된 activity객체
		context = activity;
		// Each call replaces activity, so a later FreeAction in removeListener acts on the
		// activity that was registered last.
		this.activity = activity;
		//Swipe class에 등록한 이벤트 핸들러를 호출
		swipe.HookAction(activity);
		//Swipe 기기가 Scan이 가능한 상태로 전환 후 총괄관리 Handler 시작
		swipe.StartWatching();
		
		// The listener is stored after hooking and watching start.
		map.put(setlistener, setlistener);
	}
	
	//등록된 리스너를 삭제
	public void removeListener ( SwipeHandler.OnSwipeEventCallback setlistener ){
		// FreeAction is called on every removal, even when other listeners remain. Its exceptions
		// are ignored so that the map entry is still removed.
		try
        {
			swipe.FreeAction(activity);
        }
		catch (Exception e)
        {
        }
		map.remove(setlistener);
	}
			
	//소프트웨어 버전정보 가져오기
	public String getSwVer()
	{
		// These getters read directly from the shared SwipeManager and do not check isConnected.
		return swipemanager.GetSwVer();
	}
			
	//Swipe기기의 Firmware 버전정보 가져오기	
	public String getFwVer()
	{
		return swipemanager.GetFwVer();
	}
			
	//Swipe기기의 Battery Life 정보 확인	
	public int getBatteryLife()
	{
		return swipemanager.GetBatteryLife();
	}
		
	//Swipe기기의 Battery Volt 정보 확인	
	public int getBatteryVolt()
	{
		return swipemanager.GetBatteryVolt();		
	}

	/**
	 * Only iEvent is used by the handler, as msg.what. iValue is sent as msg.obj, and read data is
	 * fetched again from swipemanager.
	 */
	@Override
	public void OnSwipeEvent(int iEvent, int iValue, String lpValue) {
		//이벤트를 핸들러로 전달
		Message msg = Message.obtain(this.handler, iEvent, iValue);
		this.handler.sendMessage(msg);
	}
}
