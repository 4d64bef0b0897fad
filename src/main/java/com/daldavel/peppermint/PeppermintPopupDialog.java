/*
 * Shows a modal two-button dialog saying the game can't be entered until real-name authentication
 * is done, with text chosen by the game language. The constructors build everything through
 * drawPopup, which looks up the layout and view ids by name at runtime and fills them from
 * getOPPORetryRealNameCheckPopupText. While a button is pressed its overlay image shows. A click
 * sends the callback a JSONObject whose "action" is "appexitRealNameCheck" for the left button or
 * "retryRealNameCheck" for the center one, then dismisses the dialog.
 */
package com.daldavel.peppermint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.peppermint.util.PeppermintLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class PeppermintPopupDialog extends Dialog {
	
	/**
	 * The Activity given to the constructor, used as the Context for resource lookups and for
	 * ModuleData.
	 */
	private Context popupDlgActivity = null;
	
	/**
	 * With no callback, either button only dismisses the dialog.
	 */
	public PeppermintPopupDialog(Activity activity) {
		super(activity);
		popupDlgActivity = activity;
		drawPopup(null, null);
	}
	
	public PeppermintPopupDialog(Activity activity, Dictionary intent, PeppermintCallback callback) {
		super(activity);
		popupDlgActivity = activity;		
		drawPopup(intent, callback);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	};
	
	/**
	 * Any failure inside the try, such as an unknown resource name or a null view, is only logged
	 * and leaves the setup unfinished.
	 */
	private void drawPopup(Dictionary intent, PeppermintCallback callback) {
		PeppermintLog.i("PeppermintPopupDialog, drawPopup");
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key can't cancel it, so only the two buttons close it.
		setCancelable(false);
		// A transparent window background lets the layout's own background show, and the 0.8 dim
		// darkens the screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		try {
			PeppermintLog.i("PeppermintPopupDialog, drawPopup, set");
			// getIdentifier returns 0 when no resource has that name, in which case setContentView
			// throws and the catch below logs it.
			setContentView(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_2btn_dialog", "layout", popupDlgActivity.getApplicationContext().getPackageName()));
			
			TextView message = findViewById(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_social_dialog_message", "id", popupDlgActivity.getApplicationContext().getPackageName()));
			ArrayList<String> list = getOPPORetryRealNameCheckPopupText();
			// The list holds three strings: index 0 the message, 1 the authentication label, 2 the
			// end label.
			message.setText(list.get(0));
			
            final TextView tv_btn1 = findViewById(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_social_dialog_3button_1_left", "id", popupDlgActivity.getApplicationContext().getPackageName()));
            final ImageView iv_btn1 = findViewById(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_social_dialog_3touch_1_left", "id", popupDlgActivity.getApplicationContext().getPackageName()));
            
            final TextView tv_btn2 = findViewById(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_social_dialog_3button_2_center", "id", popupDlgActivity.getApplicationContext().getPackageName()));
            final ImageView iv_btn2 = findViewById(popupDlgActivity.getApplicationContext().getResources().getIdentifier("peppermint_social_dialog_3touch_2_center", "id", popupDlgActivity.getApplicationContext().getPackageName()));
            
            // The left button gets the end label (index 2) and the center one the authentication
            // label (index 1), matching the actions onClick sends for each.
            tv_btn1.setText(list.get(2));
			tv_btn2.setText(list.get(1));
			
			// Shared by both buttons and told apart by view id: ACTION_DOWN makes the button's
			// overlay ImageView visible and ACTION_UP hides it. The change is posted to the main
			// looper rather than applied inside onTouch.
			final View.OnTouchListener onTouch = new View.OnTouchListener() {
				
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(final View v, final MotionEvent event) {
					Handler mMainHandler = new Handler(Looper.getMainLooper());
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(event.getAction() == MotionEvent.ACTION_DOWN) {
								if(v.getId()==tv_btn1.getId()) {
									iv_btn1.setVisibility(View.VISIBLE);						}
								else if(tv_btn2!=null && v.getId()==tv_btn2.getId()) {
									iv_btn2.setVisibility(View.VISIBLE);						}

							} else if(event.getAction() == MotionEvent.ACTION_UP) {
								if(v.getId()==tv_btn1.getId()) {
									iv_btn1.setVisibility(View.INVISIBLE);
								}
								else if(tv_btn2!=null && v.getId()==tv_btn2.getId()) {
									iv_btn2.setVisibility(View.INVISIBLE);
								}
							}
						}
					});
					// Returning false leaves the event unconsumed, so the view still handles it
					// and fires the click listener.
					return false;
				}
			};
			
			// The callback runs before dismiss, and dismiss runs for any click even when callback
			// is null.
			final View.OnClickListener onClick = new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					Handler mMainHandler = new Handler(Looper.getMainLooper());
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							JSONObject outdata = new JSONObject();
							if(v.getId()==tv_btn1.getId()) {
								PeppermintLog.i("PeppermintPopupDialog, drawPopup, Button L click");
								try {
									outdata.put("action", "appexitRealNameCheck");
								} catch (Exception e) {									
									PeppermintLog.i("PeppermintPopupDialog, drawPopup, Button L click exception : " + e.toString());
								}

								if (callback != null) callback.run(outdata);
							} else if(tv_btn2!=null && v.getId()==tv_btn2.getId()) {
								PeppermintLog.i("PeppermintPopupDialog, drawPopup, Button R click");
								try {
									outdata.put("action", "retryRealNameCheck");
								} catch (Exception e) {									
									PeppermintLog.i("PeppermintPopupDialog, drawPopup, Button R click exception : " + e.toString());
								}
								if (callback != null) callback.run(outdata);
							}					
							dismiss();
						}
					});
				}
			};
			// Each button needs both listeners: the touch one for the pressed image, the click one
			// for the action.
			tv_btn1.setOnTouchListener(onTouch);
			tv_btn1.setOnClickListener(onClick);
			
			tv_btn2.setOnTouchListener(onTouch);
			tv_btn2.setOnClickListener(onClick);			
		} catch(Exception exception) {
			PeppermintLog.i("PeppermintPopupDialog, drawPopup exception : " + exception.toString());
		}
	}
	
	/**
	 * Returns three strings in the order message, authentication label, end label in every branch.
	 * The language from ModuleData is compared ignoring case; a null language throws
	 * NullPointerException, which drawPopup's catch logs. Any unlisted language falls back to the
	 * English text.
	 */
	private ArrayList<String> getOPPORetryRealNameCheckPopupText() {
		PeppermintLog.i("PeppermintPopupDialog, getOPPORetryRealNameCheckPopupText");
		
		String language = ModuleData.getInstance(popupDlgActivity).getGameLanguage();
		ArrayList<String> list = new ArrayList<String>();
		
		if(language.equalsIgnoreCase("ko")) {
			list.add("\uC2E4\uBA85\uC778\uC99D\uC774 \uC644\uB8CC\uB418\uC9C0 \uC54A\uC544 \uAC8C\uC784\uC5D0 \uC9C4\uC785\uD560 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4."); // 실명인증이 완료되지 않아 게임에 진입할 수 없습니다.
			list.add("\uC2E4\uBA85\uC778\uC99D"); // 실명인증
			list.add("\uC885\uB8CC"); // 종료
		} else if(language.equalsIgnoreCase("en")){
			list.add("Unable to enter the game because real name authentication hasn't been completed.");
			list.add("Real name authentication");
			list.add("End");
		} else if(language.equalsIgnoreCase("ja")) {
			list.add("本名認証が完了していないため、ゲームを実行できません。");
			list.add("本名認証");
			list.add("終了");
		} else if(language.equalsIgnoreCase("ru")) {
			list.add("Невозможно зайти в игру, поскольку проверка настоящего имени не была завершена.");
			list.add("Проверка настоящего имени");
			list.add("Завершить");
		} else if(language.equalsIgnoreCase("fr")) {
			list.add("Impossible d'accéder au jeu : la confirmation d'identité n'a pas été accomplie.");
			list.add("Confirmation d'identité");
			list.add("Terminer");
		} else if(language.equalsIgnoreCase("de")) {
			list.add("Du kannst das Spiel nicht betreten, da die Authentifizierung des echten Namens noch nicht abgeschlossen wurde.");
			list.add("Authentifizierung des echten Namens");
			list.add("Beenden");
		} else if(language.equalsIgnoreCase("es")) {
			list.add("No se puede acceder al juego porque la autentificación del nombre real no se ha completado.");
			list.add("Autentificación del nombre real");
			list.add("Fin");
		} else if(language.equalsIgnoreCase("pt")) {
			list.add("Não foi possível entrar no jogo porque a autenticação do seu nome real não foi concluída.");
			list.add("Autenticação de nome real");
			list.add("Fim");
		} else if(language.equalsIgnoreCase("in")) {
			list.add("Tidak bisa masuk ke dalam game karena autentikasi nama asli belum dilakukan.");
			list.add("Autentikasi nama asli");
			list.add("Selesai");
		} else if(language.equalsIgnoreCase("th")) {
			list.add("คุณไม่สามารถเข้าเกมได้เนื่องจาก การยืนยันชื่อจริงยังไม่เสร็จสมบูรณ์");
			list.add("ยืนยันชื่อจริง");
			list.add("สิ้นสุด");
		} else if(language.equalsIgnoreCase("vi")) {
			list.add("Không thể tiến vào game do chưa hoàn thành xác thực tên thật.");
			list.add("Xác thực tên thật");
			list.add("Kết Thúc");
		} else if(language.equalsIgnoreCase("it")) {
			list.add("Impossibile fare accesso al gioco perchè la verificazione di identità non è stata completata.");
			list.add("Verifica di identità ");
			list.add("Fine");
		} else if(language.equalsIgnoreCase("tr")) {
			list.add("Gerçek isim doğrulaması tamamlanmadığı için oyuna girilemiyor.");
			list.add("İsim Doğrulaması");
			list.add("Bitti");
		} else if(language.equalsIgnoreCase("ar")) {
			list.add("يتعذر الدخول إلى اللعبة لأن مصادقة الاسم الحقيقي لم تكتمل.");
			list.add("مصادقة الاسم الحقيقي");
			list.add("نهاية");
		} else if(language.equalsIgnoreCase("zh-hans")) {
			list.add("未完成实名认证，无法进入游戏。");
			list.add("实名认证");
			list.add("结束");
		} else if(language.equalsIgnoreCase("zh-hant")) {
			list.add("尚未完成實名認證，無法進入遊戲。");
			list.add("實名認證");
			list.add("結束");
		} else if(language.equalsIgnoreCase("zh")) {
			// Plain "zh" picks the traditional text when getHiveCountry is tw, hk or mo, ignoring
			// case, and the simplified text for any other country.
			String country = ModuleData.getInstance(popupDlgActivity).getHiveCountry();
			if(country.equalsIgnoreCase("tw") || country.equalsIgnoreCase("hk") || country.equalsIgnoreCase("mo")) {
				list.add("尚未完成實名認證，無法進入遊戲。");
				list.add("實名認證");
				list.add("結束");
			} else {
				list.add("未完成实名认证，无法进入游戏。");
				list.add("实名认证");
				list.add("结束");				
			}
			
		} else {
			list.add("Unable to enter the game because real name authentication hasn't been completed.");
			list.add("Real name authentication");
			list.add("End");
		}		
		return list;
	}
	
}
