/*
 * Starts the player: it opens stored settings, picks and loads a language table, builds the main
 * menu and applies its settings. It also falls back to a bundled character map when the runtime
 * lacks the needed charset. `FlowStep` records the current stage, so any uncaught exception is
 * shown in an alert naming where startup stopped. Each failure ends in an error alert instead of
 * the menu.
 */
package zalvaza.MPlayer;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.GbkMapper;

public class LPlayer extends MIDlet {

	private MainMenu MM=null;
	public Display display=Display.getDisplay(this);

	public LPlayer() {
	}

	/**
	 * Closes the settings store opened in `startApp`.
	 */
	protected void destroyApp(boolean unconditional) {
		unnamed.LPlayerSettings.close();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// `startApp` runs again after a pause. The null check keeps the menu from being rebuilt on
		// resume.
		if (MM != null) return;
		
		String FlowStep = "RMS.Init"; //RMS->MM->GBK->MM
		
		try{
			String Lang;

			unnamed.LPlayerSettings.open();

			FlowStep = "RMS.Lang";
			Lang = unnamed.LPlayerSettings.readSetting("CONFIGS",1,"");
			// A stored code shorter than 2 characters falls back to the device locale.
			if(Lang.length() < 2){
				FlowStep = "RMS.Lang2";
				Lang = System.getProperty("microedition.locale"); // Default
			}

			FlowStep = "RMS.LangF1";
			// Keeps only the last two characters, lowercased. Example: "zh-CN" becomes "cn", and
			// "en-US" becomes "us", which the next line maps to "en".
			Lang = Lang.substring(Lang.length() - 2,Lang.length()).toLowerCase();

			FlowStep = "RMS.LangF2";
			if (Lang.equalsIgnoreCase("us")) Lang = "en";

			FlowStep = "RMS.LoadLang";
			InputStream iss = this.getClass().getResourceAsStream("/lang_" + Lang + ".txt");
			if (iss == null){
				FlowStep = "RMS.LoadLang" + Lang + "Err.Load[cn]";
				iss = this.getClass().getResourceAsStream("/lang_cn.txt");
			}

			/*TODO： 检查iss是否可用。是否是合法的语言文档。 */
			if (! LangStrings.loadTable(iss)){
				Alert al = new Alert("ERROR!","Language语言文档错误!",null,AlertType.ERROR);
				display.setCurrent(al);
				return;
			}

			FlowStep = "MM_Init";
			MM=new MainMenu(this);
			if (MM.loadError!=null){	//出错了
				Alert al = new Alert("ERROR!","主菜单载入错误:"+MM.loadError,null,AlertType.ERROR);
				display.setCurrent(al);
				return;
			}

			//here goes GBK Stuff.
			try {
				String s = "\u5415";
				// If encoding with this charset name throws, the catch below loads the bundled
				// mapping table instead.
				s.getBytes("GB2312b");	//Just making sure "GB2312b" exists.
			}catch(Exception e){
				FlowStep = "GBK.map";
				GbkMapper.loadMap(this.getClass().getResourceAsStream("/gb2u.dat"));
				try{
					InputStream is= this.getClass().getResourceAsStream("/a");
					byte[] bt=new byte[is.available()];
					is.read(bt);
					Ticker ti;
					ti = new Ticker(GbkMapper.decode(bt));
					// Decodes a bundled test resource through the map. If the result differs from
					// the expected text, a ticker asking for feedback is shown on the menu.
					if (!ti.getString().equals("GB2312测试成功.")){
						ti.setString("请帮忙反馈：GB2312测试失败。网址在“关于”内，记得注明手机型号（“关于”内也有）");
						MM.setTicker(ti);
					}
					is.close();
				}catch(Exception err){
					err.printStackTrace();
					System.out.println("Error at "+err.getMessage());
				}
			}

			FlowStep = "MM_ConApply";
			MM.applySettings();

			if (MM.loadError != null){
				Alert al = new Alert("ERROR!","应用选项时错误:"+MM.loadError,null,AlertType.ERROR);
				display.setCurrent(al);
				return;
			}

			FlowStep = "ShowMM";
			display.setCurrent(MM);

		}catch(Exception e){
			e.printStackTrace();
			Alert al = new Alert("ERROR!","系统初始错误，在:" + FlowStep + "\n\nJVM:" + e.getMessage(),null,AlertType.ERROR);
			display.setCurrent(al);
			return;
		}
	}
}
