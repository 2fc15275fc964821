/*
 * Runs a MIDP game screen with two paths. A low-priority thread loops at about one frame per 62
 * ms, updating the cursor, objects and hint timer and then repainting. Meanwhile paint steps
 * through a start-up sequence, one stage per frame, and then passes drawing to GameState and picks
 * per-level tutorial talk cases. Key events are dropped until start-up ends and while paused, and
 * are forwarded to GameState one at a time through the inputBusy and keyDispatching flags. While
 * paused without gameReady, paint shows a localized resume prompt and only key 5 resumes.
 */
import com.joybits.demomaker.runtime.midp20.DemoMessage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	
	private Mid midlet;
	
	private Display display;
	
	
	private Thread thread;
	/**
	 * Code of the key last dispatched by keyPressed, cleared on any release; the loop sets keyHeld
	 * while it is nonzero.
	 */
	private static int lastKeyCode = 0;
	/**
	 * Frames between the loop's extra collections; at 62 ms a frame, 90 frames is roughly 5.6
	 * seconds.
	 */
	private static int gcInterval = 90;
	public static int frameCounter = 0;
	
	private static boolean started = true;
	
	public static boolean keyHeld = false;
	
	/**
	 * Blocks key dispatch while true. keyPressed, the cursor update and the level-title pause set
	 * it; keyReleased, the end of the cursor update and GameState.paint clear it.
	 */
	public static boolean inputBusy = true;
	/**
	 * Load steps done, one per animation loaded and one per animation decoded, drawn as a bar two
	 * pixels per step.
	 */
	private static int loadProgress = 0;
	public static Image backgroundImage;
	public static Image logoImage;
	
	/**
	 * Start-up stage: paint advances it by one per frame through 1 to 9, and the game runs from 10
	 * on; the constructor starts it at 0.
	 */
	private static int stage = 1;
	/**
	 * Time the current logo stage began, or 0 while no logo wait is running.
	 */
	private static long stageTimer = 0L;
	/**
	 * Whether paint may advance stage this frame; false only while a logo stage's two seconds are
	 * running.
	 */
	private static boolean stageReady = true;

	public static boolean hintsOn = true;
	
	/**
	 * hintsOn as of the previous loop frame; objects and animations are updated only while it was
	 * false.
	 */
	private static boolean prevHintsOn = true;
	
	public static byte flags = 0;
	
	public static boolean endFlagSet = false;
	

	/**
	 * The only gate on GameState.paint besides the screen state; nothing in this class changes it.
	 */
	private static boolean renderEnabled = true;
	
	
	/**
	 * While false and paused, paint shows the resume prompt and keys other than 5 are ignored.
	 */
	public static boolean gameReady = true;

	/**
	 * First animation loaded by stage 2; level 11's check reuses it as a loop counter after
	 * loading is over.
	 */
	private static int loadIndex = 0;
	/**
	 * Next animation decoded by stage 3, one per frame until it reaches 47.
	 */
	private static int initIndex = 0;
	private static String animationPath = "/animation.dat";
	private byte[][] animationData;
	/**
	 * One slot per animation, filled with 0 to 46 in stage 1; its length sets how many animations
	 * are loaded and decoded.
	 */
	private int[] animationIndices = new int[47];

	/**
	 * Loop frames counted while a finished level sits idle with hints off; once past 20, the hint
	 * screen opens.
	 */
	public static int hintTimer = 0;

	// the object list was opened from the in-level menu
	public static boolean objectsShown = false;
	
	/**
	 * True while handleInput runs, so a release during that time leaves inputBusy set.
	 */
	private boolean keyDispatching = false;

	/**
	 * Sets up display and layout before starting the loop thread; stage 0 makes the first paint do
	 * nothing but advance to stage 1.
	 */
	public GameCanvas(Mid midlet)
	{
		stage = 0;
		setFullScreenMode( true );
		this.midlet = midlet;
		inputBusy = true;
		this.display = Display.getDisplay(midlet);
		SoundPlayer.setDisplay(display);
		this.thread = new Thread(this);
		LayoutMetrics.init();
		LayoutMetrics.compute();
		this.thread.start();
		loadProgress = 0;
	}
	
	
	
	
	public final void paint(Graphics paramGraphics)
	{
		String str1 = null;
		String str2 = null;
		
		// While paused and not gameReady, only the resume prompt is drawn; keyPressed ends this
		// with key 5.
		if ((Mid.paused) && (!gameReady))
		{
			paramGraphics.setColor( 0xF1EED3 );
			paramGraphics.fillRect(0, 0, 240, 320);
			try
			{
				
				// Each prompt is decoded as ISO-8859-1 from its bytes, and language 2 builds its
				// lines from byte arrays; single-line languages leave str2 null.
				switch( GameState.languageIndex )
				{
						
						case 0:
							str1 = new String(
							"PRESS 5 TO RESUME".getBytes(), "ISO8859_1");
							break;
						case 4:
							str1 = new String( "PREMI 5 PER".getBytes(), "ISO8859_1" );
							str2 = new String( "CONTINUARE".getBytes(), "ISO8859_1" );
							break;
						case 1:
							str1 = new String( "PRESIONE 5 PARA".getBytes(), "ISO8859_1" );
							str2 = new String( "CONTINUAR".getBytes(), "ISO8859_1" );
							break;
							
					case 2: 
						byte[] arrayOfByte1 = { 90, 85, 77, 32, 87, 69, 73, 84, 69, 82, 
								83, 80, 73, 69, 76, 69, 78 };
						byte[] arrayOfByte2 = { 53, 32, 68, 82, -36, 67, 75, 69, 78 };
						str1 = new String(arrayOfByte1, "ISO8859_1");
						str2 = new String(arrayOfByte2, "ISO8859_1");
						break;
					case 3: 
						str1 = new String( "APPUYER 5 POUR".getBytes(), "ISO8859_1" );
						str2 = new String( "REPRENDRE".getBytes(), "ISO8859_1" );
						break;

				}
				
			}
			catch (Exception ex)
			{
			}
			// One line is centered on y 160 by lifting it half a font height. With two lines, the
			// first sits a full height above 160 and the second a quarter height below. Both are
			// centered on x 120 of the 240-wide screen.
			if (str2 == null)
			{
				TextRenderer.drawString(str1, paramGraphics, 120 - TextRenderer.stringWidth(str1, 1, false) / 2, 160 - TextRenderer.fontHeight(1) / 2, 1);
			}
			else
			{
				TextRenderer.drawString(str1, paramGraphics, 120 - TextRenderer.stringWidth(str1, 1, false) / 2, 160 - TextRenderer.fontHeight(1), 1);
				TextRenderer.drawString(str2, paramGraphics, 120 - TextRenderer.stringWidth(str2, 1, false) / 2, 160 + TextRenderer.fontHeight(1) / 4, 1);
			}
		}
		else
		{
			// Start-up stages run inside paint. Stage 1 opens the animation file, 2 loads all
			// animations, 3 decodes one per frame, 4 sets up game data, 5 and 7 show the logo for
			// two seconds, 6 sets up text, and 8 picks the first state.
			switch (stage)
			{
				case 1: 
					GameState.loadMenuBackground(1);
					try 
					{
						for (int i = 0; i < animationIndices.length; i++)
						{
							animationIndices[i] = i;
							DebugLog.log( "sett[" + i + "]" );
						}
						animationData = new byte[animationIndices.length][];
						
						ResourceLoader.open( animationPath, 0 );
						AnimationLoader.prepare( animationIndices );
						
					}
					catch( Exception exc )
					{
						DebugLog.error( exc.toString(), "Init Animation" );
					}
										
					break;
				case 2: 
					
				{
					try
					{
						// Loads every remaining animation in this single frame, so the bar jumps
						// by 47 steps at once; an exception ends the loop and the stage still
						// advances.
						for ( int i = loadIndex; i < animationIndices.length; i++ )
						{
							AnimationLoader.load(animationIndices, animationData, i);
							DebugLog.log( "ii = " + i );
							loadProgress++;
						}
						
					}
					
					catch( Exception exc )
					{
						DebugLog.error( exc.toString(), "Loading animation " + loadIndex );
						DebugLog.trace( "t_counter = " + 2 );
					}
					break;
				}
				case 3: 
					try
					{
						// Stepping back here and forward below keeps stage at 3 for 47 frames, one
						// decode each. Once all are decoded, or if a decode throws, stage moves on
						// to 4.
						if( initIndex < animationIndices.length )
						{
							AnimationLoader.decode( animationIndices, animationData, initIndex );
						
							initIndex++;
							loadProgress++;
							// step back so the next frame decodes the next animation
							stage-- ;
						}
						else System.gc();
					}
					catch( Exception exc ){ DebugLog.trace( "t_counter = " + 3 ); }
								break;
				case 4: 
					// Closes the animation file after decoding and before object, level and game
					// data are set up.
					ResourceLoader.close();
					AnimationLoader.finish();
					ObjectList.init();
					GameState.loadMenuBackground(2);
					LevelData.load();
					GameState.initGame();
					break;
				case 5: 
					paramGraphics.setColor( 0xFFFFFF );
					paramGraphics.fillRect( 0, 0, getWidth(), getHeight() );
					// White screen with the logo centered; anchor 3 is HCENTER with VCENTER, while
					// 20 elsewhere is TOP with LEFT.
					paramGraphics.drawImage( logoImage, getWidth() >> 1, getHeight() >> 1, 3 );
					break;
				case 6: 
					TextRenderer.init();
					GameState.loadMenuBackground(3);
					break;
				case 7: 
					paramGraphics.drawImage( logoImage, 0, 0, 20 );
					break;
				case 8: 
					
					// Picks the first state. A pending return goes to 35 with entry 1 selected,
					// and settings[1] off goes to 55. Otherwise sound 4 plays and state 7 or 0
					// follows startFromEditor. Direction and action flags and pause are cleared
					// whichever state is chosen.
					if (GameState.returnRequested)
					{
						GameState.setState(35);
						GameState.selectedIndex = 1;
					}
					else if (!GameState.settings[1])
					{
						GameState.setState( 55 );
					}
					else
					{
						if( GameState.settings[1] )
						{
							GameState.soundPlayer.playSound( 4, true, true );
						}
						if( GameState.startFromEditor )
						{
							GameState.setState( 7 );
						}
						else
						{
							GameState.setState( 0 );
						}
						GameState.selectedIndex = 0;
					}
					
					GameState.downPressed = false;
					GameState.actionPressed = false;
					GameState.leftPressed = false;
					GameState.rightPressed = false;
					GameState.upPressed = false;
					Mid.paused = false;
				break;
			}
			// Advancing happens after the stage's work, so stage 8's state choice and the stage 9
			// background load below run in the same paint.
			if (stage < 10)
			{
				// Logo stages hold stageReady false. Their first frame stamps the start time, and
				// the stage advances on the first frame more than 2000 ms later, which also zeroes
				// the timer for stage 7.
				if (stage == 5)
				{
					stageReady = false;
					if ((stageTimer == 0L) && (!stageReady)) {
						stageTimer = System.currentTimeMillis();
					}
					if (System.currentTimeMillis() - stageTimer > 2000L)
					{
						stageReady = true;
						stageTimer = 0L;
					}
				}
				if (stage == 7)
				{
					stageReady = false;
					if ((stageTimer == 0L) && (!stageReady)) {
						stageTimer = System.currentTimeMillis();
					}
					if (System.currentTimeMillis() - stageTimer > 2000L)
					{
						stageReady = true;
						stageTimer = 0L;
					}
				}
				if( stageReady )
				{
					stage++ ;
				}
			}
			// After start-up, GameState paints every screen except 50 and 51, and screen 50 is
			// drawn here from the background image, animations and cursor.
			if (stage > 8)
			{
				if( stage == 9 )
				{
					GameState.clearBackground();
					GameState.loadMenuBackground( 0 );
				}
				if ((GameState.screenState != 50) && (GameState.screenState != 51) && (renderEnabled))
				{
					GameState.paint(paramGraphics);
					inputBusy = false;
				}
				if (GameState.screenState == 50)
				{
					if( GameState.screenState == 50 )
					{
						paramGraphics.drawImage(backgroundImage, 0, 0, 20);
						
						AnimationLoader.draw(paramGraphics);
						
						if ((hintsOn) && (Cursor.dragIndex == -1))
						{
							
							Cursor.draw(paramGraphics);
						}
					}
					GameState.drawKeysForState(paramGraphics);
					// Per-level tutorial: each block below reads the level's objects and cursor
					// state to pick a talk case. Most act only while talkCase is nonzero, and -1
					// keeps the talk overlay below from drawing.
					if ( Cursor.getLevel() == 0 )
					{
						if( GameState.talkCase != 0 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 2;
						}
						else if( GameState.talkStep == 2 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 2;
						}
					}
					if( ( Cursor.getLevel() == 1 ) && ( GameState.screenState == 50 ) )
					{
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}

						// Level 1: while slot 1's second value is 0, the talk follows the cursor,
						// 101 when grabbing and 102 otherwise.
						if( ( GameState.objectList[ 1 ][1] == 0 ) && ( GameState.talkCase != 0 ) )
						{
							if( Cursor.grabbing )
							{
								GameState.setTalkCase( 101 );
							}
							else
							{
								GameState.setTalkCase( 102 );
							}
						}
						else if( GameState.talkCase != 0 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}
					}
					if( Cursor.getLevel() == 2 )
					{
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}

						if( ( GameState.objectList[ 7 ][ 1 ] == 0 ) && ( GameState.talkCase != 0 ) )
						{
							if( hintsOn )
							{
								paramGraphics.drawImage( GameState.cursorImages[11], 207, 130, 20 );
							}

							if( Cursor.selected != -1 )
							{
								// Level 2: a selected object at x 200 to 214 and y 123 to 137 ends
								// the talk if it is type 34 in state 1, and gets 106 otherwise; a
								// selected object held elsewhere gets 104.
								if( ( ObjectList.getX( Cursor.selected ) > 199 ) && ( ObjectList.getX( Cursor.selected ) < 215 ) && ( ObjectList.getY( Cursor.selected ) > 122 ) && ( ObjectList.getY( Cursor.selected ) < 138 ) )
								{
									if (Cursor.grabbing)
									{
										if( ( ObjectList.getType( Cursor.selected ) == 34 ) && ( ObjectList.getState( Cursor.selected )  == 1 ) )
										{
											GameState.setTalkCase( -1 );
										}
										else
										{
											GameState.setTalkCase( 106 );
										}
									}
									else if( ( ObjectList.getType( Cursor.selected ) == 34 ) && ( ObjectList.getState( Cursor.selected )  == 1 ) )
									{
										GameState.setTalkCase( -1 );
									}
									else
									{
										GameState.setTalkCase( 106 );
									}
									
								}
								else if( ObjectList.isHeld( Cursor.selected ) )
								{
									GameState.setTalkCase( 104 );
								}
								
							}
							
							
						}
						else if (GameState.talkCase != 0)
						{
							GameState.setTalkCase( -1 );
						}
					}
					if( ( Cursor.getLevel() == 3 ) && ( GameState.screenState == 50 ) )
					{
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}

						if( ( GameState.objectList[ GameState.returnItemSlot ][ 1 ] == 0 ) && ( GameState.talkCase != 0 ) )
						{
							if( Cursor.overlapping )
							{
								GameState.setTalkCase( 12 );
								GameState.talkStep = 1;
							}
							else
							{
								GameState.setTalkCase( -1 );
							}
						}
						else if( GameState.talkCase != 0 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}
						
					}
					if( ( Cursor.getLevel() == 4 ) && ( GameState.screenState == 50 ) )
					{
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}

						if( ( GameState.objectList[ GameState.returnRaySlot ][ 1 ] == 0 ) && ( GameState.talkCase != 0 ) )
						{
							if( Cursor.connected )
							{
								GameState.setTalkCase( 110 );
							}
							else
							{
								GameState.setTalkCase( -1 );
							}
						}
						else if( GameState.talkCase != 0 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}
						
					}
					if( ( Cursor.getLevel() == 5 ) && ( GameState.screenState == 50 ) )
					{
						// Level 5: the scan keeps the last type 22 object; with none found it
						// stays -1 and the talk falls back to 12.
						short type22Object = -1;
						for( int iterator = 0; iterator < ObjectList.count; iterator++ )
						{
							if( ObjectList.getType( ObjectList.ids[iterator] ) == 22 ) type22Object = ObjectList.ids[iterator];
						}
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}

						if( ( ( type22Object != -1 ) && ( Cursor.isInside( type22Object, 147, 137, 163, 147 ) ) ) && ( GameState.talkCase != 0 ) )
						{
							GameState.setTalkCase( -1 );
						}
						else if( GameState.talkCase != 0 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}
						
					}
					if( Cursor.getLevel() == 8 )
					{
						if( GameState.talkStep == 2 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 2;
						}

						// Level 8: once slot 28's second value is nonzero the talk ends; until
						// then it shows 112 while the type 20 object is on frame 0.
						if( ( GameState.objectList[ 28 ][1] != 0 ) || ( GameState.talkCase == 0 ) )
						{
							if (GameState.talkCase != 0)
							{
								GameState.setTalkCase( -1 );
							}
						}
						else
						{
							short type20Object = -1;
							for( int i = 0; i < ObjectList.count; i++ )
							{
								if( ObjectList.getType( ObjectList.ids[i] ) == 20 ) type20Object = ObjectList.ids[i];
							}
							if( ObjectList.getFrame( type20Object ) == 0 )
							{
								GameState.setTalkCase( 112 );
							}
							else
							{
								GameState.setTalkCase( -1 );
							}
							
						}
					}
					if( Cursor.getLevel() == 11 )
					{
						if( GameState.talkStep == 1 )
						{
							GameState.setTalkCase( 12 );
							GameState.talkStep = 1;
						}
						// Level 11: an overlap shows 114; a connection shows 115, or 117 once
						// endFlagSet is set.
						if( Cursor.overlapping && ( GameState.talkCase != 0 ) )
						{
							GameState.setTalkCase( 114 );
						}
						else if( Cursor.connected && ( GameState.talkCase != 0 ) )
						{
							if( !endFlagSet )
							{
								GameState.setTalkCase( 115 );
							}
							else
							{
								GameState.setTalkCase( 117 );
							}
							
						}
						else
						{
							if( ( GameState.objectList[ GameState.returnItemSlot ][1] == 0 ) && ( GameState.talkCase != 0 ) )
							{
								if( !endFlagSet )
								{
									GameState.setTalkCase( 115 );
								}
								else
								{
									GameState.setTalkCase( 117 );
								}
								
								if( GameState.objectList[ GameState.returnRaySlot ][1] == 0 )
								{
									// Only the first type 3 object with a link decides. A valid
									// link to a type 28 object ends the talk; an invalid one shows
									// 116 and sets endFlagSet so later hints use 117. The counter
									// is the static loadIndex, which no stage reads once the stage
									// passes 2.
									for( loadIndex = 0; loadIndex < ObjectList.count; loadIndex++ )
									{
										if( ( ObjectList.getType( ObjectList.ids[loadIndex] ) == 3 ) && ( LinkChecker.hasLink( ObjectList.ids[loadIndex] ) ) )
										{
											if( ( ObjectList.getType( ObjectList.getLinked( ObjectList.ids[loadIndex] ) ) == 28 ) && ( LinkChecker.isValidLink( ObjectList.ids[loadIndex], ObjectList.getLinked( ObjectList.ids[loadIndex] ) ) ) )
											{
												GameState.setTalkCase( -1 );
											}
											if( ( ObjectList.getType( ObjectList.getLinked( ObjectList.ids[loadIndex] ) ) == 28 ) && ( !LinkChecker.isValidLink( ObjectList.ids[loadIndex], ObjectList.getLinked( ObjectList.ids[loadIndex] ) ) ) )
											{
												GameState.setTalkCase( 116 );
												endFlagSet = true;
											}
											break;
										}
									}
								}
							}
							else if( GameState.talkCase != 0 )
							{
								GameState.setTalkCase( 12 );
								GameState.talkStep = 1;
							}
							
						}
					}
					if( Cursor.getLevel() == 49 )
					{
						// Level 49: every frame, each type 31 object whose objectData column 11 is
						// 1 gets value -1.
						for( int i = 0; i < ObjectList.count; i++ )
						{
							if( ( ObjectList.objects[i] != null ) && ( ObjectList.getType( i ) == 31 ) && ( LevelData.objectData[i][11] == 1 ) )
							{
								ObjectList.setValue( i, -1 );
							}
						}
					}
				}
			}
			// The talk overlay draws over screen 50, over screen 12 on level 1 and over screen 56.
			// A level title takes precedence and holds input until the loop's 1500 ms pause clears
			// showLevelTitle.
			if ((GameState.talkCase != -1) && (hintsOn) && ((GameState.screenState == 50) || ((GameState.screenState == 12) && (Cursor.getLevel() == 1)) || (GameState.screenState == 56)))
			{
				if( GameState.showLevelTitle )
				{
					if( ( Cursor.getLevel() >= 0 ) && ( Cursor.getLevel() < GameState.levelNames.length ) )
					{
						GameState.drawLabelBox( paramGraphics, GameState.levelNames[ Cursor.getLevelIndex( false ) ], 320 - TextRenderer.fontHeight(1) - 10 );
					}
					inputBusy = true;
				}
				else
				{
					GameState.showWinScreen = GameState.drawTalk( paramGraphics );
				}
			}
			// Screen 51 ends the application here; the loop checks it too.
			if( GameState.screenState == 51 )
			{
				DemoMessage.notifyDestroyed();
				GameState.setState( 0 );
			}
			// Loading bar for stages 2 to 4, counted after advancing; stages 2 and 3 first clear
			// to a dark background with the centered logo. The fill is clipped to the 149-pixel
			// frame interior, so the full 94 steps, 188 pixels, stop at 149.
			if( ( stage < 5 ) && ( stage > 1 ) )
			{
				if( ( stage > 0 ) && ( stage < 4 ) )
				{
					paramGraphics.setColor( 0x000033 );
					paramGraphics.fillRect( 0, 0, 240, 320 );
					paramGraphics.drawImage( logoImage, ( 240 - logoImage.getWidth() ) / 2, ( 320 - logoImage.getHeight() ) / 2, 20 );
				}
				paramGraphics.setColor( 0x15E1EE );
				paramGraphics.drawLine(44, 299, 44, 306);
				paramGraphics.drawLine(45, 298, 195, 298);
				paramGraphics.drawLine(45, 307, 195, 307);
				paramGraphics.drawLine(196, 299, 196, 306);
				
				paramGraphics.setClip( 46, 300, 149, 6 );
				paramGraphics.fillRect( 46, 300, loadProgress << 1, 6 );
				paramGraphics.setColor( 0xFFFFFF );
			}
			if( DebugLog.message != null )
			{
				DebugLog.draw( paramGraphics );
			}
			return;
		}
	}
	
	/**
	 * Synchronized with the loop's cursor update; code 53 is the 5 key.
	 */
	public final synchronized void keyPressed( int param_code )
	{
		if( ( param_code == 53 ) && ( !gameReady ) && ( midlet.getPauseState() ) )
		{
			gameReady = true;
			midlet.prepareToResume();
			return;
		}
		else if( !gameReady )
		{
			return;
		}
		// Keys are ignored until start-up has reached stage 9.
		if( stage < 9 )
		{
			return;
		}
		// Only one key is handled until it is released or the loop clears inputBusy;
		// keyDispatching marks that handleInput is still running.
		if( ( !inputBusy ) && ( !keyDispatching ) )
		{
			GameState.back = false;
			if (( Mid.paused ) || ( Cursor.moving ) || ( inputBusy ) )
			{
				return;
			}
			inputBusy = true;
			GameState.setKeyState( param_code, true );
			keyDispatching = true;
			GameState.handleInput( param_code );
			keyDispatching = false;
			// Recorded so the loop reports the key as held until it is released.
			lastKeyCode = param_code;
			return;
		}

	}

	/**
	 * Not synchronized: clears the held key and its key state, and frees input unless handleInput
	 * is still running.
	 */
	public final void keyReleased( int param_code )
	{
		if( !gameReady )
		{
			return;
		}
		if( stage < 9 )
		{
			return;
		}
		if (Mid.paused)
		{
			return;
		}
		lastKeyCode = 0;
		GameState.setKeyState( param_code, false );
		if( !keyDispatching )
		{
			inputBusy = false;
		}
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		// Runs at the lowest thread priority, 1.
		Thread.currentThread().setPriority(1);
		
		while ( true )
		{
			// A collection runs on every iteration, besides the one every gcInterval frames.
			System.gc();
			// Tells the midlet about visibility: hideNotify when the canvas is hidden after
			// start-up, showNotify when it is shown again while paused.
			if (!isShown())
			{
				if ((!Mid.paused) && (stage > 8)) midlet.hideNotify();
			}
			else
			{
				if (Mid.paused) midlet.showNotify();
				try
				{
					// Screen 51 ends the application and loops again without sleeping.
					if (GameState.screenState == 51)
					{
						DemoMessage.notifyDestroyed();
						continue;
					}
					if (!Mid.paused)
					{
						long frameStart = System.currentTimeMillis();
						if (lastKeyCode != 0) keyHeld = true;
						else keyHeld = false;
						if (Cursor.moving) Cursor.step();
						// Objects and animations advance only if hints were off last frame. An
						// idle finished level counts 21 frames, about 1.3 s, before opening screen
						// 56 in compact layout, and level 44 opens it at once.
						if (!prevHintsOn)
						{
							ObjectList.update();
							AnimationLoader.update();
							if (((Cursor.levelDone) || (Cursor.lastLevelDone) || (GameState.levelSelectMode)) && (Cursor.isIdle()) && (!hintsOn) && (!Cursor.dragging))
							{
								hintTimer++;
								if( Cursor.getLevel() == 44 )
								{
									hintTimer = 21;
								}
								if (hintTimer > 20)
								{
									GameState.compactLayout = true;
									hintsOn = true;
									GameState.setState( 56 );
									
									// Only after the last level or in level-select mode: talk 9 on
									// level 0 or the chapter's last level, then 10 on the final
									// level overriding it, otherwise -1.
									if( ( ( Cursor.lastLevelDone ) || ( GameState.levelSelectMode ) ) && ( ( Cursor.getLevel() == 0 ) || ( Cursor.getLevelIndex( false ) == GameState.levelsInChap1 - 1 ) ) )
									{
										GameState.setTalkCase( 9 );
									}
									else
									{
										GameState.setTalkCase( -1 );
									}
									
									if( ( ( Cursor.lastLevelDone ) || ( GameState.levelSelectMode ) ) && ( Cursor.getLevel() == GameState.levelNames.length - 1 ) )
									{
										GameState.setTalkCase( 10 );
									}
									
									hintTimer = 0;
									if( GameState.settings[0] )
									{
										GameState.soundPlayer.playBackground( 6, false );
									}
								}
							}
						}
						frameCounter++;
						if( frameCounter == gcInterval )
						{
							frameCounter = 0;
							System.gc();
						}
						// Saved now, so the next frame's update gate sees this frame's value.
						prevHintsOn = hintsOn;
						// keyPressed holds the same lock, so a key pressed during Cursor.update
						// waits for it instead of being handled against a half-updated cursor.
						synchronized( this )
						{
							inputBusy = true;
							Cursor.update();
							inputBusy = false;
						}
						// serviceRepaints makes paint finish before the frame time is measured.
						repaint();
						serviceRepaints();
						// A showing level title holds input for 1500 ms, then is cleared so the
						// overlay turns to talk.
						if ((GameState.talkCase != -1) && (hintsOn) && (GameState.showLevelTitle))
						{
							inputBusy = true;
							Thread.sleep( 1500L );
							GameState.showLevelTitle = false;
							inputBusy = false;
						}
						long curTime = System.currentTimeMillis();
						// Sleeps for the rest of a 62 ms frame: a 20 ms frame sleeps 42 ms, and an
						// 80 ms frame sleeps 0.
						long sleepTime = Math.max(0L, 62L - (curTime - frameStart));
						Thread.sleep(sleepTime);
					}
					else if (Mid.paused)
					{
						// While paused, repaints every 30 ms so the resume prompt stays drawn.
						Thread.sleep(30L);
						repaint();
						serviceRepaints();
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the loop carries on with the next frame.
					e.printStackTrace();
					DebugLog.error( e.toString(), "unknown" );
				}
			}
		}
	}
	
	
	/**
	 * Clears the level: removes every object, runs one object and animation update, and resets
	 * cursor, layout, talk and direction key flags.
	 */
	static void resetState()
	{
		Cursor.heldObject = null;
		Cursor.counter = 0;
		for (int i = 0; i < ObjectList.objects.length; i++)
		{
			if (ObjectList.objects[i] != null)
			{
				ObjectList.remove(i);
				
			}
		}
		ObjectList.update();
		AnimationLoader.update();
		Cursor.grabbing = false;
		Cursor.selected = -1;
		GameState.compactLayout = false;
		GameState.inGame = false;
		GameState.setTalkCase(-1);
		GameState.downPressed = false;
		GameState.actionPressed = false;
		GameState.leftPressed = false;
		GameState.rightPressed = false;
		GameState.upPressed = false;
	}
	
}
