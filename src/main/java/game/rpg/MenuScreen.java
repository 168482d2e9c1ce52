/*
 * Drives the front-end screens as a per-frame state machine: startup logos, a press-key screen,
 * the main menu and its About, Help and Settings pages. Each update() call first applies any
 * pending nextState through setState, which marks the state as entering and resets nextState to
 * WAIT. The state's branch then runs initState once to load images or text, and render draws into
 * the shared buffer. Unless a fade is running, render also calls handleInput, which returns DONE
 * or WAIT. On DONE, update picks the following state and calls enter to stop music where needed,
 * drop images and preset the menu selection. update returns 1 on most frames and the codes 2, 3 or
 * 5 at particular transitions, for the caller to act on.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏系统菜单界面控制类
 */
public class MenuScreen
{
	// 当前状态,空闲或者菜单显示状态
	public byte state;
	// 下一状态;
	public byte nextState;
	// 前一状态
	public byte prevState;
	// 菜单选择状态时当前选择
	int selected;
	// 背景颜色
	int bgColor;
	// logo图象
	Image splashImage;
	// 菜单背景图象
	Image bgImage;
	// 状态延迟;
	int delay;
	// 是否正在进入新的状态
	private boolean entering;
	// 是否需要重新绘制
	public boolean dirty;
	// 游戏用gameCanvas的实例;
	GameCanvas game;
	// 关于或帮助界面滚动显示文字
	Vector lines;
	/**
	 * These hold the number of text rows that fit between the title and the arrows, and the index
	 * of the first row shown. ABOUT and HELP keep scroll between 0 and lines.size() -
	 * visibleLines, or at 0 when the text is shorter than the window.
	 */
	int visibleLines;
	int scroll;
	// 关于、帮助界面滚动文字等等功能用的图象
	Image arrowImage;

	// 菜单项
	final String[] menuItems =
	{ "开始游戏", "继续游戏", "关于", "帮助", "设置", "退出" };

	// 背景移动的偏移量
	byte animPhase;

	// 状态定义
	public static final byte IDLE = 0;
	/**
	 * WAIT also marks "no pending state" in nextState: update only switches state when nextState
	 * differs from it, and handleInput returns it to mean stay.
	 */
	public static final byte WAIT = 1;
	public static final byte LOGO_MONTERNET = 2;
	public static final byte LOGO_SPLASH = 3;
	public static final byte LOGO_MET = 4;
	public static final byte MAIN_MENU = 5;
	public static final byte ABOUT = 6;
	public static final byte PRESS_KEY = 7;
	public static final byte HELP = 8;
	public static final byte SETTINGS = 9;

	// 过渡动画结束,常量
	public static final byte DONE = 100;

	// 构造函数
	public MenuScreen( GameCanvas game )
	{
		// 取得GameCanvas 实例
		this.game = game;

		// 设置下一状态: 已启动过则直接进入主菜单,否则从 LOGO_MONTERNET 开始
		if ( game.started )
		{
			// Clearing the flag means only this construction skips the logos; a later MenuScreen
			// starts from the first logo again unless the flag is set again.
			game.started = false;
			nextState = MenuScreen.MAIN_MENU;
		}
		else
		{
			nextState = LOGO_MONTERNET;
		}
	}

	// 设置状态参数
	public void setState( byte state )
	{
		// 开始进入新状态
		entering = true;
		// 更新状态;
		prevState = this.state;
		// prevState lets the MAIN_MENU branch of update tell a return from ABOUT, HELP or
		// SETTINGS, where the selection is kept, from a fresh entry. nextState is then set to 1,
		// the value of WAIT, so each change is applied only once.
		this.state = state;
		// 设置下一状态;
		this.nextState = 1;
		// 绘制界面;
		dirty = true;
		// 清空输入的内容;
		game.resetInput();
	}

	public void releaseImages()
	{
		// 释放图象,协助GC
		splashImage = null;
		bgImage = null;
		// enter(true, ...) is called on every transition in update, so each state's initState must
		// reload any image it draws.
		System.gc();
	}

	// 处理用户的输入
	private byte handleInput()
	{
		// 已有存档时,用户确认是否重新开始游戏
		if ( ( state == MAIN_MENU ) && ( game.hasMessage ) )
		{
			// 开始游戏,清除所用数据
			if ( game.consumeKeyFlag( GameCanvas.SOFT_LEFT_FLAG, true ) )
			{
				// 清空原来的游戏记录;
				game.player.reset();
				// The reset and save happen before DONE is returned, so update then runs its
				// menu-item switch with selected still on the first item. While the prompt is up,
				// handleInput returns early and the selection cannot move.
				game.player.save();
				// 取消提示
				game.hasMessage = false;
				game.setMessages( "", "" );

				// 跳过其他状态,直接进如游戏
				return MenuScreen.DONE;
			}
			// 取消选择
			else if ( game.consumeKeyFlag( GameCanvas.SOFT_RIGHT_FLAG, true ) )
			{
				// 取消提示信息
				game.hasMessage = false;
				game.setMessages( "", "" );
			}
			// While the prompt is shown, the menu's own keys are not read, so the selection stays
			// put until the prompt is answered or dismissed.
			return MenuScreen.WAIT;
		}

		switch ( state )
		{
			// logo界面
			case LOGO_MONTERNET:
			case LOGO_SPLASH:
			case LOGO_MET:

				// Each logo stays for delay frames (35, 40 or 35, set by initState), counted down
				// once per render. Fire or 5 cuts it short, and at zero DONE is returned without
				// waiting for a key.
				if ( delay > 0 )
				{
					delay--;
					// 按键直接进入下一状态;
					if ( game.consumeKeyFlag( GameCanvas.KEY_FIRE, true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_5, true ) )
					{
						return MenuScreen.DONE;
					}
				}
				else
				// 跳入下一状态 ;
				{
					return MenuScreen.DONE;
				}
				break;

			// 主菜单
			case MAIN_MENU:
				// 菜单入场动画倒计时
				if ( countdown > 0 )
				{
					// countdown starts at 20 in initState and drops by one per frame. Menu keys
					// are ignored until it reaches 0, so the entry animation cannot be skipped.
					countdown--;
					if ( countdown < 0 )
					{
						countdown = 0;
					}
				}
				else
				{

					// Next wraps 5 to 0. Previous adds length - 1 before the modulo so it wraps 0
					// to 5 without a negative remainder; for example, selected 0 gives (0 + 6 - 1)
					// % 6 = 5.
					if ( game.consumeKeyFlag( GameCanvas.SOFT_LEFT_FLAG, true )
							|| game.consumeKeyFlag( GameCanvas.KEY_FIRE,
									true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_5, true ) )
					{
						// 确认当前选择
						return MenuScreen.DONE;
					}
					else if ( game.consumeKeyFlag( GameCanvas.KEY_DOWN,
							true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_8, true )
							|| game.consumeKeyFlag( GameCanvas.KEY_RIGHT,
									true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_6, true ) )
					{
						// 到下一项
						selected = ( selected + 1 ) % menuItems.length;
					}
					else if ( game.consumeKeyFlag( GameCanvas.KEY_UP, true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_2, true )
							|| game.consumeKeyFlag( GameCanvas.KEY_LEFT,
									true )
							|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_4, true ) )
					{
						// 到上一项
						selected = ( selected + menuItems.length - 1 ) % menuItems.length;
					}
				}
				break;

			// 关于
			case ABOUT:
			// 帮助
			case HELP:
				// Up lowers scroll and down raises it. The bounds keep the window of visibleLines
				// rows inside lines; for example, 13 lines with 10 visible allow scroll values 0
				// to 3.
				if ( game.consumeKeyFlag( GameCanvas.KEY_UP, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_2, true ) )
				{
					// 向下滚,到头了就不用继续了.
					if ( scroll > 0 )
					{
						scroll--;
					}
				}
				else if ( game.consumeKeyFlag( GameCanvas.KEY_DOWN, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_8, true ) )
				{
					// 向上滚,到底了就不用继续了.
					if ( scroll + visibleLines < lines.size() )
					{
						scroll++;
					}
				}
				else if ( game.consumeKeyFlag( GameCanvas.SOFT_LEFT_FLAG, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_FIRE, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_5, true ) )
				{
					// 从其他菜单返回,直接进入下一状态;
					return MenuScreen.DONE;
				}

				break;

			case PRESS_KEY:
				// The delay only holds back the prompt text in render; the confirm keys are
				// accepted from the first frame.
				if ( delay > 0 )
				{
					delay--;
				}

				if ( game.consumeKeyFlag( GameCanvas.SOFT_LEFT_FLAG, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_FIRE, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_5, true ) )
				{
					return MenuScreen.DONE;
				}
				break;

			case SETTINGS:
				// Up and down are tested first and fall into an empty branch, so in that frame the
				// toggle and confirm checks that follow are not evaluated.
				if ( game.consumeKeyFlag( GameCanvas.KEY_UP, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_2, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DOWN, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_8, true ) )
				{
					// 啥也不干,忽略
				}
				else if ( game.consumeKeyFlag( GameCanvas.KEY_LEFT, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_RIGHT, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_4, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_6, true ) )
				{
					// 游戏音效控制选择

					game.player.musicOn=!game.player.musicOn;

					// 测试音效
					if (game.player.musicOn )
					{
						// Turning music on plays track 0 at once as a sample of the setting.
						game.midi.playTrack( ( byte ) 0 );
					}
					// 关闭声音
					else
					{
						game.midi.stopAll();
					}

				}
				else if ( game.consumeKeyFlag( GameCanvas.SOFT_LEFT_FLAG, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_FIRE, true )
						|| game.consumeKeyFlag( GameCanvas.KEY_DIGIT_5, true ) )
				{
					// The music setting goes through player.save before the screen returns to the
					// menu.
					game.player.save();
					return MenuScreen.DONE;
				}
				break;
			default:
				break;
		}

		// Any frame without a transition key yields WAIT, which update stores in nextState, so no
		// state change is applied on the next call.
		return MenuScreen.WAIT;
	}

	// 主菜单入场动画的倒计时
	int countdown;

	// 初始化状态;
	private void initState( byte state )
	{
		switch ( state )
		{
			case LOGO_MONTERNET:
				// Logo and press-key states fill the screen white behind the centred splashImage.
				// enter sets bgColor to 0, so states that do not set it here get a black fill.
				bgColor = 0xFFFFFF;
				delay = 35;
				try
				{
					// If loading fails, the exception is swallowed and splashImage stays null,
					// because releaseImages ran on the way in; render then skips drawing it.
					splashImage = Image.createImage( "/res/monternet.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case LOGO_SPLASH:
				bgColor = 0xFFFFFF;
				delay = 40;
				try
				{
					splashImage = Image.createImage( "/res/splogo.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case LOGO_MET:
				bgColor = 0xFFFFFF;
				delay = 35;
				try
				{
					splashImage = Image.createImage( "/res/logoMET.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case MAIN_MENU:
				// 6 items × 3 + 2 = 20, matching the 20 used in render: one more item appears
				// every 3 frames, and all six are visible once countdown is 2 or less.
				countdown = menuItems.length * 3 + 2;
				try
				{
					bgImage = Image.createImage( "/res/start.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case ABOUT:
				// The About text is rebuilt on each entry as fixed lines, one Vector element per
				// drawn row, with empty strings as blank rows.
				lines = new Vector();
				lines.addElement( "星辰互动" );
				lines.addElement( "" );
				lines.addElement( "更多精彩请访问" );
				lines.addElement( "wap.publisher.example" );
				lines.addElement( "" );
				lines.addElement( "客服电话：" );
				lines.addElement( "000-00000000" );
				lines.addElement( "客服E-mail：" );
				lines.addElement( "support@publisher.example" );
				lines.addElement( "" );
				lines.addElement( "游戏开发商:" );
				lines.addElement( "蓝鲸工作室" );
				lines.addElement( "www.developer.example" );

				// 36 pixels are kept for the title above (text starts at y 24) and the arrows
				// below. For example, a 208-pixel screen with 16-pixel rows gives (208 - 36) / 16
				// = 10 rows.
				visibleLines = ( GameConstants.screenHeight - 36 )
						/ GameConstants.fontHeight;
				scroll = 0;

				try
				{
					arrowImage = Image.createImage( "/res/arrow.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case PRESS_KEY:
				bgColor = 0xFFFFFF;
				delay = 35;
				try
				{
					splashImage = Image.createImage( "/res/start.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case HELP:
				// The help text is wrapped into rows no wider than the screen width less 10, which
				// leaves room around the x = 5 drawing position used in render.
				lines = ScreenTransition
						.wrapText(
								"游戏剧情： 彼得三人在教授家发现了一个奇怪的橱柜，它通向另一个时空里，经过一星期的旅程，他们到达了一个被称为纳尼娅的大陆，还和幼小的妹妹卢西娅失散了。在偶遇了遭到叛军追杀的纳尼娅王和他的女儿后，彼得他们的冒险之路将变的更加多姿多彩了。\n"
										+ "游戏简介： 消灭所有敌人过关。战士近距离攻击，弓箭手和魔法师远距离攻击。出现特写画面时表示出现了必杀一击。商店中可以雇佣佣兵帮助战斗。\n"
										+ "操作说明： 各界面通用：一般数字键2、4、6、8或方向键控制光标上下左右移动  "
										+ "  对话界面中：左软键调出菜单，右软键或数字键5确认对话  "
										+ "  战斗界面和商店界面中：右软键或数字键5确定，左软键取消",
								GameConstants.menuFont,
								GameConstants.screenWidth - 10,
								" " );

				visibleLines = ( GameConstants.screenHeight - 36 )
						/ GameConstants.fontHeight;
				scroll = 0;

				try
				{
					arrowImage = Image.createImage( "/res/arrow.png" );
				}
				catch ( IOException e )
				{
				}
				break;

			case SETTINGS:
				break;
			default:
				break;
		}

		entering = false;
	}

	// 进入新的状态
	public void enter( boolean dirty, int selected )
	{
		// Music keeps playing while moving between the menu and its sub-pages; any other target
		// stops it. update restarts track 0 once a non-logo state is reached with music on.
		if ( ( nextState != MenuScreen.ABOUT )
				&& ( nextState != MenuScreen.HELP )
				&& ( nextState != MenuScreen.SETTINGS )
				&& ( nextState != MenuScreen.MAIN_MENU ) )
		{
			game.midi.stopAll();
		}

		// 如果是重新开始,那么释放上一轮的资源



		if ( dirty )
		{
			// dirty here is the parameter, not the field of the same name, which setState sets on
			// its own.
			releaseImages();
		}

		// 如果指定了到某个状态,就进入某个状态
		if ( selected >= 0 )
		{
			// Passing -1 keeps the current selection. ABOUT, HELP and SETTINGS pass their menu
			// index (2, 3, 4) so the cursor returns to the item just left.
			this.selected = selected;
		}

		// 起始黑屏
		bgColor = 0;
	}

	// 绘制界面
	private byte render()
	{
		// 绘制画面
		// 首先用背景颜色充填
		game.bufferGraphics.setColor( bgColor );
		// The whole buffer is cleared with bgColor each frame, so nothing from the previous frame
		// stays visible.
		game.bufferGraphics.fillRect( 0, 0, GameConstants.screenWidth,
				GameConstants.screenHeight );

		// 绘制logo
		if ( splashImage != null )
		{
			// splashImage is drawn in any state while it is non-null. It is only loaded for logo
			// and press-key states and is cleared on each transition.
			game.bufferGraphics.drawImage( splashImage,
					GameConstants.screenWidth >> 1,
					GameConstants.screenHeight >> 1, Graphics.HCENTER
							| Graphics.VCENTER );
		}

		switch ( state )
		{
			// 绘制主菜单
			case MAIN_MENU:
				// 绘制主菜单背景图象
				game.bufferGraphics.drawImage( bgImage, 0, 0, Graphics.TOP
						| Graphics.LEFT );
				// 绘制文字,使用动画
				if ( game.fadeState == 0 )
				{
					// t is how many menu rows are shown: countdown 20 gives 0, 17 gives 1, and 2
					// or less gives 6, which is all items.
					int t = ( 20 - countdown ) / 3;
					if ( t > 0 )
					{

						// 以第一项文字计算边框宽度
						String highlightedItem = menuItems[0];
						// 计算文字所占长度
						int length = GameConstants.menuFont
								.stringWidth( highlightedItem )
								+ 6
								+ GameConstants.framePadding[2]
								+ GameConstants.framePadding[3];

						// The frame grows by one font row for each revealed item, plus top and
						// bottom padding.
						int height = GameConstants.fontHeight * t
								+ GameConstants.framePadding[0]
								+ GameConstants.framePadding[1];

						int y = 54;

						// The frame width is taken from menuItems[0] only, so no item may be wider
						// than the first. The framePadding entries serve as frame padding, with index
						// 0 at the top, as the y step below shows.
						game.drawFrame( game.bufferGraphics,
								( GameConstants.screenWidth - length ) / 2, y,
								length, height );

						// 留出上边框
						y += GameConstants.framePadding[0];
						// 绘制字符

						for ( int i = 0; i < t; ++i )
						{
							// The highlight and the hand pointer appear only once the animation
							// has ended (countdown 0), the same point at which input starts being
							// accepted.
							if ( ( countdown == 0 ) && ( selected == i ) )
							{
								game.bufferGraphics.setColor( 0xE7E95D );
							}
							else
							{
								game.bufferGraphics.setColor( 0xFFFFFF );
							}

							game.bufferGraphics.drawString( menuItems[i],
									GameConstants.screenWidth >> 1, y
											+ GameConstants.fontHeight * i,
									Graphics.HCENTER | Graphics.TOP );
						}

						// 绘制小手
						if ( ( game.fadeState == 0 ) && ( countdown <= 0 ) )
						{
							// The hand sits left of the frame and shifts a further 2 pixels on
							// alternate 3-tick periods of tickCount. It is centred vertically on
							// the selected row.
							game.bufferGraphics.drawImage( game.handImage,
									( GameConstants.screenWidth - length ) / 2
											- game.handImage.getWidth()
											- ( int ) ( game.tickCount / 3 ) % 2
											* 2, y + selected
											* GameConstants.fontHeight
											+ ( GameConstants.fontHeight - game.handImage
													.getHeight() ) / 2,
									Graphics.TOP | Graphics.LEFT );
						}
					}
				}

				break;

			// 绘制关于页面
			case ABOUT:

				// 绘制背景
				animPhase = ( byte ) ( game.tickCount % 72 );
				// animPhase cycles through 0..71. The tile origin moves left by phase % 36 and up
				// by (72 - phase) / 2, and the size grows by the same amounts so the screen stays
				// covered. For phase 10: origin (-10, -31), size screenWidth + 10 by screenHeight
				// + 31.
				game.tileBackground( game.bufferGraphics, -( animPhase % 36 ),
						-( ( 72 - animPhase ) / 2 ), GameConstants.screenWidth
								+ animPhase % 36, GameConstants.screenHeight
								+ ( 72 - animPhase ) / 2 );

				// 画标题
				ScreenTransition
						.drawOutlinedText( game.bufferGraphics, 0xBECBFD,
								0x0639F9, "关 于", GameConstants.screenWidth >> 1, 5,
								Graphics.TOP | Graphics.HCENTER );
				// 开始写字
				game.bufferGraphics.setColor( 0 );
				// 第一行起始y坐标
				int y = 24;
				// 若显示的行数能容纳所有行,就不滚了...
				int count = visibleLines > lines.size() ? lines.size()
						: visibleLines;
				// 逐行写
				for ( int i = 0; i < count; ++i )
				{
					// count is at most lines.size(), and scroll never goes past lines.size() -
					// visibleLines, so scroll + i stays a valid index.
					game.bufferGraphics.drawString( ( String ) lines
							.elementAt( scroll + i ), 5, y
							+ GameConstants.fontHeight * i, Graphics.TOP
							| Graphics.LEFT );
				}

				// 还有字的话,就显示个箭头,不然不显示..
				if ( scroll > 0 )
				{
					// This is drawn only when rows are hidden above. The next call, using 5 in
					// place of 0 and placed 6 pixels lower, is drawn when rows remain below.
					ScreenTransition.drawClipped( game.bufferGraphics,
							arrowImage, 0, 0,
							( GameConstants.screenWidth >> 1 ) - 5,
							GameConstants.screenHeight - 12, 10, 5 );
				}
				// 同理
				if ( scroll + visibleLines < lines.size() )
				{
					ScreenTransition.drawClipped( game.bufferGraphics,
							arrowImage, 0, 5,
							GameConstants.screenWidth / 2 - 5,
							GameConstants.screenHeight - 6, 10, 5 );
				}

				break;

			case HELP:
				// 绘制背景
				animPhase = ( byte ) ( game.tickCount % 72 );
				game.tileBackground( game.bufferGraphics, -( animPhase % 36 ),
						-( ( 72 - animPhase ) / 2 ), GameConstants.screenWidth
								+ animPhase % 36, GameConstants.screenHeight
								+ ( 72 - animPhase ) / 2 );

				// 画标题
				ScreenTransition
						.drawOutlinedText( game.bufferGraphics, 0xBECBFD,
								0x0639F9, "帮 助", GameConstants.screenWidth >> 1, 5,
								Graphics.TOP | Graphics.HCENTER );

				// 开始写字
				game.bufferGraphics.setColor( 0 );
				// 第一行起始y坐标
				y = 24;
				// 若显示的行数能容纳所有行,就不滚了...
				count = visibleLines > lines.size() ? lines.size()
						: visibleLines;
				// 逐行写
				for ( int i = 0; i < count; ++i )
				{
					// Same layout and scroll bounds as ABOUT; here lines comes from wrapText
					// instead of a fixed list.
					game.bufferGraphics.drawString( ( String ) lines
							.elementAt( scroll + i ), 5, y
							+ GameConstants.fontHeight * i, Graphics.TOP
							| Graphics.LEFT );
				}

				// 还有字的话,就显示个箭头,不然不显示..
				if ( scroll > 0 )
				{
					ScreenTransition.drawClipped( game.bufferGraphics,
							arrowImage, 0, 0,
							( GameConstants.screenWidth >> 1 ) - 5,
							GameConstants.screenHeight - 12, 10, 5 );
				}
				// 同理
				if ( scroll + visibleLines < lines.size() )
				{
					ScreenTransition.drawClipped( game.bufferGraphics,
							arrowImage, 0, 5,
							GameConstants.screenWidth / 2 - 5,
							GameConstants.screenHeight - 6, 10, 5 );
				}
				break;

			case PRESS_KEY:
				// The prompt appears once delay, counted down in handleInput, reaches 0.
				if ( delay <= 0 )
				{
					ScreenTransition.drawOutlinedText( game.bufferGraphics,
							0xBECBFD, 0x0639F9, "按确定键继续...",
							GameConstants.screenWidth >> 1,
							GameConstants.screenHeight - 26, Graphics.HCENTER
									| Graphics.BOTTOM );
				}
				break;

			case SETTINGS:
				// 绘制背景
				animPhase = ( byte ) ( game.tickCount % 72 );
				// The scrolling tiled background and title layout match ABOUT and HELP; the only
				// content is the music on/off line.
				game.tileBackground( game.bufferGraphics, -( animPhase % 36 ),
						-( ( 72 - animPhase ) / 2 ), GameConstants.screenWidth
								+ animPhase % 36, GameConstants.screenHeight
								+ ( 72 - animPhase ) / 2 );

				// 画标题
				ScreenTransition
						.drawOutlinedText( game.bufferGraphics, 0xBECBFD,
								0x0639F9, "设 置", GameConstants.screenWidth >> 1, 5,
								Graphics.TOP | Graphics.HCENTER );

				// 开始写字
				game.bufferGraphics.setColor( 0 );
				// 乐音控制
				game.bufferGraphics
						.drawString(
								"声音设置: < " + ( game.player.musicOn ? "开" : "关" )
										+ " > ", GameConstants.screenWidth >> 1,
								80, Graphics.HCENTER | Graphics.BOTTOM );

				break;
			default:
				break;
		}

		// During a fade, input is not read and WAIT is returned, so this screen does not act on
		// keys in those frames.
		if ( game.fadeState > 0 )
		{
			return MenuScreen.WAIT;
		}
		else
		{
			return handleInput();
		}
	}

	// 更新状态;
	public byte update()
	{
		// Theme track 0 is started whenever music is on, the state is past the logos and the track
		// is not already playing. This also resumes it after enter has stopped it.
		if ( ( game.player.musicOn )
				&& ( state != IDLE ) // 空白
				&& ( state != LOGO_MONTERNET ) // monternet
				&& ( state != LOGO_MET ) // MET
				&& ( state != LOGO_SPLASH ) // 开始屏
				&& !game.midi.isPlaying( ( byte ) 0 ) ) // 还未播放
		{
			// 播放主题曲
			game.midi.playTrack( ( byte ) 0 );
		}

		// 切入下一状态
		if ( nextState != WAIT )
		{
			// Applying the pending state here, before the switch, makes this same frame run the
			// new state's branch with entering set.
			setState( nextState );
		}

		// 根据当前状态选择语句执行对应的代码
		switch ( state )
		{
			case LOGO_MONTERNET:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );
					game.setMessages( "", "" );
				}

				// 绘制logo
				nextState = render();

				// 如果返回结果为DONE,进入下一张;
				if ( nextState == MenuScreen.DONE )
				{
					nextState = LOGO_SPLASH;
					enter( true, -1 );
				}

				break;

			case LOGO_SPLASH:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );

					game.setMessages( "", "" );
				}

				// 绘制logo
				nextState = render();

				// 如果返回结果为DONE,进入下一张;
				if ( nextState == MenuScreen.DONE )
				{
					nextState = LOGO_MET;
					enter( true, -1 );
				}

				break;

			case LOGO_MET:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );

					game.setMessages( "", "" );
				}

				// 绘制logo
				nextState = render();

				// 如果返回结果为DONE,进入下一张;
				if ( nextState == MenuScreen.DONE )
				{
					nextState = PRESS_KEY;
					enter( true, -1 );
				}

				break;

			case MAIN_MENU:
				// 进入主菜单;
				if ( entering )
				{
					// On a fresh entry the selection is chosen here. Coming back from ABOUT,
					// SETTINGS or HELP keeps the index that enter already set.
					initState( state );

					game.setMessages( "", "" );

					// 如果是从其他菜单进入,就保持选中项不变
					if ( ( prevState == MenuScreen.ABOUT )
							|| ( prevState == MenuScreen.SETTINGS )
							|| ( prevState == MenuScreen.HELP ) )
					{
					}
					// 如果有存档，就默认选中“继续游戏”
					else if ( game.player.hasSave )
					{
						selected = 1;
					}
					else
					{
						selected = 0;
					}
				}

				// 绘制菜单
				nextState = render();

				// 如果返回结果为DONE,根据选中项进入下一个状态;
				if ( nextState == MenuScreen.DONE )
				{
					// 等待
					nextState = MenuScreen.WAIT;

					// Cases 0, 1 and 5 return to the caller at once: 1 after raising the overwrite
					// prompt, 3 to start play, and 5 to exit. Cases 2 to 4 leave nextState set, so
					// the next update enters that page.
					switch ( selected )
					{
						// 开始游戏
						case 0:

							// 等待
							nextState = MenuScreen.WAIT;

							// 如果有存档，要提示
							if ( game.player.hasSave )
							{
								// 提示是否删除原有存档
								game.hasMessage = true;
								game.pendingMessage = "已经有游戏记录了，如果开始新游原来数据将被清除，您确认要重新开始吗？";
								game.setMessages( "是", "否" );
								// The prompt is then handled at the top of handleInput on the
								// following frames.
								return 1;
							}
							// 没有存档，直接开始游戏
							else
							{
								// 清空原来的游戏记录;
								game.player.reset();
								// hasSave is set before saving, so a later visit to this menu
								// defaults to continue and raises the overwrite prompt on start.
								game.player.hasSave = true;
								game.player.save();
								return 3;
							}

							// 继续游戏
						case 1:
							nextState = MenuScreen.WAIT;

							// 读取游戏记录
							if ( game.player.hasSave )
							{
								game.player.load();
								return 3;
							}
							// 如果没存档,就直接开始游戏
							else
							{
								// 清空原来的游戏记录;
								game.player.reset();
								game.player.hasSave = true;
								game.player.save();
								return 3;
							}

							// 关于
						case 2:
							nextState = MenuScreen.ABOUT;
							break;

						case 3:
							// 帮助
							nextState = MenuScreen.HELP;
							break;

						// 设置
						case 4:
							nextState = MenuScreen.SETTINGS;
							break;

						// 退出
						case 5:
							nextState = MenuScreen.WAIT;

							return 5;
					}
				}

				break;

			// 关于
			case ABOUT:
				if ( entering )
				{
					initState( state );

					game.setMessages( "确认", "" );
				}

				// 绘制关于界面
				nextState = render();
				// 如果返回结果为DONE,返回主菜单
				if ( nextState == MenuScreen.DONE )
				{
					nextState = MAIN_MENU;
					enter( true, 2 );
				}

				break;

			// 按任意键继续界面
			case PRESS_KEY:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );

					game.setMessages( "", "" );
				}

				// 绘制界面
				nextState = render();
				// 如果返回结果为DONE,进入主菜单
				if ( nextState == MenuScreen.DONE )
				{
					nextState = MAIN_MENU;
					enter( true, -1 );
					// This returns 2 on the frame the press-key screen is left; the main menu
					// itself is entered on the next update call.
					return 2;
				}
				break;

			// 帮助
			case HELP:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );

					game.setMessages( "确认", "" );
				}

				// 绘制帮助界面
				nextState = render();
				// 如果返回结果为DONE,返回主菜单
				if ( nextState == MenuScreen.DONE )
				{
					nextState = MAIN_MENU;
					enter( true, 3 );
				}
				break;

			// 设置
			case SETTINGS:
				// 进入当前状态 初始化;
				if ( entering )
				{
					initState( state );

					game.setMessages( "确认", "" );
					// selected is zeroed on entering settings; enter(true, 4) on exit puts it back
					// to the settings item.
					selected = 0;
				}

				// 绘制设置界面
				nextState = render();
				// 如果返回结果为DONE,返回主菜单
				if ( nextState == MenuScreen.DONE )
				{
					nextState = MAIN_MENU;
					enter( true, 4 );
				}
				break;

			default:
				break;
		}

		// 1 is returned on every frame that does not reach one of the explicit returns above.
		return 1;
	}

}
