/*
 * Shows and adjusts the global equalizer and reverb audio effects on a full-screen canvas with two
 * tabs. `state` moves from 0 (waiting) to 1 while `run` fetches both controls on a worker thread,
 * then to 3, or to 2 if that setup throws. `keyPressed` changes presets, toggles effects and moves
 * the selection. `paint` reads live values back from the controls. Held equalizer slider keys set
 * `Rolling`, which keeps a `run` loop stepping the value every 100 ms until `keyReleased` clears
 * it. `ptSelect` and `ListTop` are shared by both tabs and reset whenever the tab changes.
 */
package zalvaza.MPlayer;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectCanvas extends Canvas implements Runnable{

	private Display display;

	private Displayable previousDisplayable;
	private MainMenu MM;

	/**
	 * Index into `tabTitle`: 0 is the equalizer tab and 1 is the reverb tab.
	 */
	private int tab = 0;
	private static String[] tabTitle = {
			LangStrings.lookup(104),
			LangStrings.lookup(105)
	};

	private static String SoftBTN = LangStrings.lookup(20);
	/**
	 * Row labels for the reverb tab, up to four. `run` cuts this static array to two entries when
	 * reverb time is unsupported, which also limits how far DOWN can move there.
	 */
	private static String[] reverbStr = LangStrings.splitLimit(LangStrings.lookup(212),4);

	private int state = 0;	//0:等待 1:载入控制器 2:出错 3:就绪

	//图标
	private static Image LRimg = unnamed.MiscUtils.loadImage("/FM_LR.PNG");
	private static Image switchImg = unnamed.MiscUtils.loadImage("/fm/switch.PNG");

	//背景
	private Image bgImg = null;

	// Equalizer
	private EqualizerControl EQ=null;
	/**
	 * Equalizer row labels: preset, treble and bass rows, then one per band. Row index minus 3
	 * gives the band index.
	 */
	private static String[] strBandCtrl;
	private String[] strPreset = null;
	private int iPreset;
	/**
	 * Band level range read from the control, used to clamp slider steps and scale the slider
	 * position.
	 */
	private static int maxBanLvl,minBanLvl;
	boolean EQenabled = false;

	//Reverb
	private ReverbControl RV = null;
	private static String[] strRVPreset = null;
	private int iRVPreset = 0;
	boolean RVenabled = false;

	//UI
	private int ptSelect=0;
	private int ListTop=0;	//内部数字，设置列表的第一项序号。
	/**
	 * Set to -5 or +5 while LEFT or RIGHT is held on an equalizer slider, and back to 0 by
	 * `keyReleased`; a nonzero value keeps the adjust loop in `run` going.
	 */
	private int Rolling=0;	//手动改变值，用于线程启停

	/**
	 * One list row holds a label line plus a slider line. With a 16 px font this is 16*2+8 = 40
	 * px.
	 */
	private static int rowHeight = unnamed.LPlayerKit.fonts[1].getHeight() * 2 + 8;
	private static int ListHeight = 400;	//滚动区高度
	private static int ListHeightShown=2;	//一屏能显示的项数

	public EffectCanvas(String title,MainMenu _MM) {
		MM = _MM;
		display = MM.display;
		setFullScreenMode(true);
		setTitle(title);
		// Leaves 30 px for the header and three small-font lines for the footer. Example: height
		// 320 with a 16 px font gives 320-30-48 = 242, so 242/40 = 6 rows fit.
		ListHeight = getHeight() - 30 - unnamed.LPlayerKit.fonts[0].getHeight() * 3;
		ListHeightShown = ListHeight/rowHeight;
	}
	
	/**
	 * Runs on a new thread in two roles: one-time setup when `state` is 0, or slider stepping when
	 * the equalizer tab is ready and a slider row is selected.
	 */
	public final void run(){	//线程。初始化及调节用。
		if (state == 0){	//初始化
			try{
				// Sets the loading state and repaints first, so the loading text is on screen
				// while the controls are fetched.
				state = 1;
				repaint();

				//Init Reverb
				try {
					RV = (ReverbControl)javax.microedition.amms.GlobalManager.getControl("javax.microedition.amms.control.audioeffect.ReverbControl");

					strRVPreset = RV.getPresetNames();
					iRVPreset = indexOf(strRVPreset,RV.getPreset());

					RVenabled = true;
					RV.setEnabled(RVenabled);

					// Probes for reverb-time support. If it throws, only the first two reverb rows
					// (preset and label) stay in the list.
					try {
						RV.getReverbTime();
					} catch (Exception e) {
						String[] strTemp = new String[2];
						System.arraycopy(reverbStr,0,strTemp,0,2);
						reverbStr = strTemp;
					}
				}catch(Exception e){
					e.printStackTrace();
				}

				//Init EQ
				try{
					EQ = (EqualizerControl)javax.microedition.amms.GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
					maxBanLvl = EQ.getMaxBandLevel();
					minBanLvl = EQ.getMinBandLevel();

					strPreset = EQ.getPresetNames();
					iPreset = indexOf(strPreset,EQ.getPreset());

					String strMid="";
					for(int i=1;i<=EQ.getNumberOfBands();i++){
						// Appends one ",#n@freq mHz" entry per band, numbered from 1, so the split
						// below yields 3 + bandCount labels.
						strMid = strMid + ",#"+ i + "@" + EQ.getCenterFreq(i-1) + "mHz";
					}
					strBandCtrl = LangStrings.splitLimit(LangStrings.lookup(211)+strMid,3+EQ.getNumberOfBands());
					EQenabled = true;
					EQ.setEnabled(EQenabled);
					EQ.setBandLevel(EQ.getBandLevel(0),0);
				}catch(Exception e){
					EQ = null;
				}

				state=3;
				loadBackground();
				repaint();
				return;
			}catch(Exception e){
				state=2;
				repaint();
				return;
			}
		}else if ((state == 3) && (tab == 0) && (ptSelect > 0)){	//此时，正在控制Equalizer
			int v;
			// Runs at least once, so a single short press still moves the value one step. It then
			// repeats every 100 ms while the key is held.
			do{
				int step=Rolling;
				//选择滚动条
				{
					if (ptSelect == 1) v = EQ.getTreble();
					else if (ptSelect == 2) v = EQ.getBass();
					else v = EQ.getBandLevel(ptSelect - 3);

					//处理溢出
					if (ptSelect > 2 ){
						// Band levels move by a fixed 100 in the direction of `Rolling` and are
						// clamped to the control's range. Example: level 1150 with max 1200 steps
						// to 1250 and is clamped to 1200.
						if (step > 0){
							v = v + 100;//step
						}else{
							v = v - 100;//step
						}
						if (v > maxBanLvl) v=maxBanLvl;
						else if (v < minBanLvl) v = minBanLvl;
					}else{
						// Treble and bass are percentages, so they move by `Rolling` (±5) and are
						// clamped to 0..100.
						v = v + step;	//百分比
						if (v > 100) v=100;
						else if (v < 0) v=0;
					}
					//赋值
					if (ptSelect == 1) EQ.setTreble(v);
					else if (ptSelect == 2) EQ.setBass(v);
					else EQ.setBandLevel(v,ptSelect - 3);
				}
				repaint();
				try{Thread.sleep(100L);}catch(Exception e){}
			}while (Rolling != 0);
		}
	}

	/**
	 * Draws the preset row background with left and right arrow images taken from `switchImg` at
	 * each edge.
	 */
	private void drawSelectBar(Graphics g,int y){
		int colorTMP = g.getColor();
		g.setColor(0x101010);
		g.fillRect(1, y, getWidth() - 2, 15);
		g.setColor(0x303030);
		g.drawLine(1, y, getWidth() - 2, y);
		g.drawRegion(switchImg, 0, 20, 10, 15, 0, 1, y, g.TOP | g.LEFT);
		g.drawRegion(switchImg, 11, 20, 10, 15, 0, getWidth() - 2, y, g.TOP | g.RIGHT);
		g.setColor(colorTMP);
	}

	/**
	 * Tiles a 1 px wide slice of `switchImg` across the width to draw the slider track.
	 */
	private void drawSplitLine(Graphics g,int y){
		for (int i = 1;i <= (getWidth() - 2);i++){
			g.drawRegion(switchImg, 22, 20, 1, 15, 0, i, y, g.TOP | g.LEFT);
		}
	}

	private static void drawRollBar(Graphics g,int x,int y){
		g.drawRegion(switchImg, 25, 20, 15, 15, 0, x, y, g.TOP | g.LEFT);
	}

	protected final void paint(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0xffffff);

		g.setFont(unnamed.LPlayerKit.fonts[0]);
		if (state == 0){
			g.drawString(LangStrings.lookup(206),0,0,g.LEFT|g.TOP);//显示“GO”说明界面已经载入
			g.drawString("GO!",0,getHeight(),g.BOTTOM|g.LEFT);	//TODO：这个不好。怎么也懒得换。
			g.drawString(MM.rightCommand.getLabel(), getWidth(), getHeight(), g.BOTTOM | g.RIGHT);
		}else if(state == 1){
			g.drawString(LangStrings.lookup(207),0,0,g.LEFT|g.TOP);
			g.drawString(MM.rightCommand.getLabel(), getWidth(), getHeight(), g.BOTTOM | g.RIGHT);
		}else if(state == 2){
			g.drawString(LangStrings.lookup(208),0,0,g.LEFT|g.TOP);
			g.drawString(MM.rightCommand.getLabel(), getWidth(), getHeight(), g.BOTTOM | g.RIGHT);
		}else{
			if (bgImg != null){
				g.drawImage(bgImg,getWidth(),getHeight(), g.BOTTOM | g.RIGHT);
				unnamed.LPlayerKit.drawFade(g, getWidth() - bgImg.getWidth(), getHeight() - bgImg.getHeight(),bgImg.getWidth(),bgImg.getHeight(), 0, 100);
			}

			g.setColor(0x333333);
			g.fillRect(0, 0, getWidth(), unnamed.LPlayerKit.fonts[0].getHeight());
			g.setColor(0xffffff);

			// Header shows the tab name and its position, for example "title 1/2", between the two
			// arrow images.
			g.drawString(tabTitle[tab] + " " + (tab + 1) + "/" + tabTitle.length, getWidth() / 2,0,g.TOP|g.HCENTER);
			g.drawImage(LRimg,13,0,g.RIGHT|g.TOP);
			g.drawImage(LRimg,getWidth() - 13,0,g.LEFT|g.TOP);
			g.drawString(MM.rightCommand.getLabel(), getWidth(), getHeight(), g.BOTTOM | g.RIGHT);

			g.setFont(unnamed.LPlayerKit.fonts[1]);
			// Highlights the selected row at its on-screen offset, which is `ptSelect` minus
			// `ListTop`.
			unnamed.LPlayerKit.drawFade(g, 0, 30 + (ptSelect - ListTop) * rowHeight, getWidth(),rowHeight, 0xffffff, 80);

			if (tab == 0){
				if (EQ == null){
					g.drawString(LangStrings.lookup(209),0,30 + 10,g.LEFT | g.TOP);
					return;
				}

				for (int i=ListTop;i < strBandCtrl.length;i++){
					int y = 30 + (i - ListTop) * rowHeight;	//每一项的Top坐标
					// Stops once the offset passes `ListHeightShown`, so at most `ListHeightShown`
					// + 1 rows are drawn.
					if ((i - ListTop) > ListHeightShown) break;

					g.setFont(unnamed.LPlayerKit.fonts[0]);
					g.drawString(strBandCtrl[i],0,y,g.LEFT | g.TOP);
					y += unnamed.LPlayerKit.fonts[0].getHeight();

					g.setFont(unnamed.LPlayerKit.fonts[1]);
					if (i == 0){
						drawSelectBar(g,y);
						try{g.drawString(strPreset[iPreset], getWidth() / 2, y, g.HCENTER|g.TOP);}catch(Exception ex){}
					}else{
						drawSplitLine(g,y + 1);
						int ri=0;
						int rv=0;
						try{
							if (i == 1){
								ri=EQ.getTreble();
								// Maps 0..100 onto 0..width-15, leaving room for the 15 px knob.
								// Example: width 240 and value 50 gives 112.
								rv=(getWidth() - 15) * ri / 100;
							}else if (i == 2){
								ri=EQ.getBass();
								rv=(getWidth() - 15) * ri / 100;
							}else{
								ri=EQ.getBandLevel(i - 3);
								// Shifts the level by the minimum before scaling. Example: range
								// -1200..1200, level 0 and width 240 give 225*1200/2400 = 112.
								rv=(getWidth() - 15) * (ri - minBanLvl) / (maxBanLvl-minBanLvl);
							}
						}catch(Exception e){
						}
						g.drawString("=" + ri,getWidth(),y,g.BOTTOM|g.RIGHT);
						drawRollBar(g, rv, y);
					}
				}

				g.setFont(unnamed.LPlayerKit.fonts[0]);
				// Picks the left or right 20 px icon from `switchImg` according to whether the
				// effect is on.
				g.drawRegion(switchImg, EQenabled? 20:0,0,20,20,0,0, getHeight(), g.BOTTOM | g.LEFT);
				g.drawString(SoftBTN,20, getHeight(), g.BOTTOM | g.LEFT);
			}else if(tab == 1){
				if (RV == null){
					g.drawString(LangStrings.lookup(209),0,30 + 10,g.LEFT | g.TOP);
					return;
				}

				for (int i=ListTop;i < reverbStr.length;i++){
					int y = 30 + (i - ListTop) * rowHeight;	//每一项的Top坐标
					if ((i - ListTop) > ListHeightShown) break;

					g.setFont(unnamed.LPlayerKit.fonts[0]);
					g.drawString(reverbStr[i],0,y,g.LEFT | g.TOP);
					y += unnamed.LPlayerKit.fonts[0].getHeight();
					g.setFont(unnamed.LPlayerKit.fonts[1]);

					if (i == 0){
						drawSelectBar(g,y);
						g.drawString(strRVPreset[iRVPreset], getWidth() / 2, y, g.HCENTER|g.TOP);
					}else if(i == 1){
						g.setFont(unnamed.LPlayerKit.fonts[0]);
						g.setColor(0xFFFF00);
						g.drawString(LangStrings.lookup(210),0,y,g.LEFT | g.TOP);
						g.setFont(unnamed.LPlayerKit.fonts[1]);
						g.setColor(0xFFFFFF);
					}else if (i == 2){
						drawSplitLine(g, y + 1);
						try{
							int ri=RV.getReverbLevel();
							g.drawString(ri + " db/100",getWidth(),y,g.BOTTOM|g.RIGHT);
							// Reverb level is taken as -10000..0, so -10000 places the knob at 0
							// and 0 places it at width-15.
							int rv=(getWidth() - 15) * (RV.getReverbLevel()+10000) / 10000;
							drawRollBar(g,rv,y);
						}catch(Exception e){
						}
					}else if (i == 3){
						drawSplitLine(g, y + 1);
						try{
							int ri=RV.getReverbTime();
							g.drawString(ri + " ms",getWidth(),y,g.BOTTOM|g.RIGHT);
							// Reverb time is scaled over 0..5000 ms, the same range `keyPressed`
							// clamps it to.
							int rv=(getWidth() - 15) * RV.getReverbTime() / 5000;
							drawRollBar(g,rv,y);
						}catch(Exception e){
							g.drawString(e.getMessage(),getWidth(),y,g.BOTTOM|g.RIGHT);
						}
					}
				}
				g.setFont(unnamed.LPlayerKit.fonts[0]);
				g.drawRegion(switchImg, RVenabled? 20:0,0,20,20,0,0, getHeight(), g.BOTTOM | g.LEFT);
				g.drawString(SoftBTN,20, getHeight(), g.BOTTOM | g.LEFT);
			}
		}
	}
//	开启调节器
	public final void show(){
		// Remembers the current screen so the back key can return to it.
		previousDisplayable=display.getCurrent();
		display.setCurrent(this);
	}

	// 比较痛苦的实时监听控制模块。这里的处理似乎有些复杂。
	protected final void keyReleased(int keyCode){
		Rolling=0;
	}
	protected final void keyPressed(int keyCode){
		// Fire and back are each matched against three raw key codes rather than game actions.
		boolean
		isFire=(keyCode == -6) | (keyCode == 21) | (keyCode == -21),
		isBack=(keyCode == -7) | (keyCode == 22) | (keyCode == -22);

		if (isFire){
			if (state == 0){
				// In the waiting state, fire starts the setup thread instead of toggling an
				// effect.
				Thread t = new Thread(this);
				t.start();
				return;
			}else if (state == 3){
				if (tab==0){
					if (EQ != null){
						EQenabled = !EQenabled;
						EQ.setEnabled(EQenabled);
						repaint();
					}
				}else if(tab==1){
					if (RV != null){
						RVenabled = !RVenabled;
						RV.setEnabled(RVenabled);
						repaint();
					}
				}
			}
		}else if (isBack){
			display.setCurrent(previousDisplayable);
		}

		// Fire and back are already handled above. Tab, selection and value keys only act once the
		// controls are ready.
		if (state != 3) return;	//err加载状态可能没有控制权。

		//Change Tab
		if(keyCode == KEY_STAR){
			// Tabs wrap in both directions. `loadBackground` also resets the selection and scroll
			// to the top.
			tab--;	//tab左最小0
			if (tab < 0) tab=tabTitle.length - 1;
			loadBackground();
			repaint();
		}else if(keyCode == KEY_POUND){
			tab++;
			if (tab >= tabTitle.length) tab=0;
			loadBackground();
			repaint();
		//EQ ctrl
		}else if (tab==0){
			try{
				if (getGameAction(keyCode) == Canvas.LEFT){
					if (ptSelect == 0){
						if (iPreset > 0) iPreset--;
						applyEQPreset();
					}else{
						// Starts a thread that runs the adjust loop in `run`. It keeps stepping
						// until `keyReleased` sets `Rolling` back to 0.
						Rolling=-5;
						Thread t=new Thread(this);
						t.start();
					}
				}else if (getGameAction(keyCode) == Canvas.RIGHT){
					if (ptSelect == 0){
						if (iPreset < strPreset.length - 1) iPreset++;
						applyEQPreset();
					}else{
						Rolling=5;
						Thread t=new Thread(this);
						t.start();
					}
				}else if (getGameAction(keyCode) == Canvas.UP) {
					if (ptSelect > 0) ptSelect--;
				}else if (getGameAction(keyCode) == Canvas.DOWN) {
					if (ptSelect < strBandCtrl.length - 1) ptSelect++;
				}
				repaint();
			}catch(Exception e){
			}
		//Reverb ctrl
		}else if (tab==1){
			try {
				if (getGameAction(keyCode) == Canvas.LEFT){
					if (ptSelect == 0){
						if (iRVPreset > 0) iRVPreset--;
						applyReverbPreset();
					}else if (ptSelect == 2){
						// Level moves in steps of 500 and only while above -10000, so it cannot
						// drop much below that floor.
						if (RV.getReverbLevel() > -10000) RV.setReverbLevel(RV.getReverbLevel()-500);
					}else if (ptSelect == 3){
						int v=RV.getReverbTime()-500;
						if (v < 0) v=0;
						RV.setReverbTime(v);
					}
				}else if (getGameAction(keyCode) == Canvas.RIGHT){
					if (ptSelect == 0){
						if (iRVPreset < strRVPreset.length - 1) iRVPreset++;
						applyReverbPreset();
					}else if (ptSelect == 2){
						// Only rises when at or below -500, so the level never goes above 0.
						if (RV.getReverbLevel() <= -500) RV.setReverbLevel(RV.getReverbLevel()+500);
					}else if (ptSelect == 3){
						int v=RV.getReverbTime()+500;
						if (v > 5000) v=5000;
						RV.setReverbTime(v);
					}
				}else if (getGameAction(keyCode) == Canvas.UP) {
					if (ptSelect > 0) ptSelect--;
				}else if (getGameAction(keyCode) == Canvas.DOWN) {
					if (ptSelect < reverbStr.length - 1) ptSelect++;
				}
				repaint();
			} catch (Exception e) {
			}
		}

		// Scrolls the list so the selection stays visible. Example: `ListHeightShown` 2, `ListTop`
		// 0 and `ptSelect` 3 gives offset 3 > 2, so `ListTop` becomes 1.
		if((getGameAction(keyCode) == Canvas.UP) | (getGameAction(keyCode) == Canvas.DOWN)){
			if (ptSelect < ListTop) ListTop=ptSelect;
			else {
				int i=ptSelect-ListTop;
				if (i > ListHeightShown) {
					ListTop+=i-ListHeightShown;
				}
			}
			repaint();
		}
	}
	private void applyEQPreset(){
		if (EQ!=null) EQ.setPreset(strPreset[iPreset]);
		repaint();
	}
	private void applyReverbPreset(){
		if (RV!=null) RV.setPreset(strRVPreset[iRVPreset]);
		repaint();
	}
	
	/**
	 * Loads the background image for the current tab and moves the selection and scroll back to
	 * the top of its list.
	 */
	private void loadBackground(){//TODO: 控制背景图滑动。
		this.bgImg =unnamed.MiscUtils.loadImage("/fm/bg"+tab+".png");
		ptSelect = 0;
		ListTop = 0;
	}
	
	/**
	 * Case-insensitive lookup that returns 0 when the value is absent, so the first preset is
	 * shown.
	 */
	private static int indexOf(String[] tb,String value){
		for (int i = 0;i < tb.length;i++){
			if (tb[i].equalsIgnoreCase(value)) return i;
		}
		return 0;
	}
}
