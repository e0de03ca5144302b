/*
 * Runs one play screen as a state machine on the inherited state field. update polls keys and
 * moves between gameplay (8), the message dialog (12), the pause menu (13), confirm dialogs (14,
 * 15, 22), a choice list (17), name entry (19) and the score table (20), while render draws
 * whatever that state shows. In gameplay, render fires the hero's weapons, layers the map, wreck
 * marks, craters, sprites, explosions, bomb blast, enemy bullets and HUD, then checks the story
 * message thresholds. Shots live in a fixed 40-object pool compacted by swap-removal, and
 * explosions and enemy bullets live in flat arrays of 20 four-int records whose first int doubles
 * as a free marker. Stage, lives, bombs, weapon levels and scores are static, so they outlast a
 * scene instance until reset, resetStage or the story wrap changes them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Implements ResultListener so this scene can be passed as the listener argument of
 * payManager.requestPay in the message dialog.
 */
public class GameScene extends Screen implements ResultListener {
	// ---- Assets ----
	public static final byte[][] frameBoxes = {
		   {12, 0, 7, 7},
		   {20, 3, 5, 17},
		   {0, 3, 5, 12},
		   {0, 15, 10, 5},
		   {9, 0, 5, 7},
		   {25, 0, 7, 13},
		   {25, 0, 7, 13},
		   {3, 8, 7, 7},
		   new byte[]{},
		   {0, 0, 8, 8},
		   {0, 8, 7, 14},
		   {7, 8, 10, 22},
		   {15, 0, 7, 15},
		   {27, 0, 8, 8},
		   {16, 0, 3, 8},
		   {0, 0, 4, 14},
		   {10, 4, 5, 11},
		   {33, 3, 5, 6},
		   {0, 19, 14, 17},
		   {0, 0, 22, 26},
		   {37, 0, 16, 24}
		};
	
	/**
	 * Indexes the five-entry stageScores and picks the intro text getText(5 + stage); the story
	 * path can bring it to 5, which the dialog's story wrap and saveProgress turn back to 0.
	 */
	public static int stage = 2;
	
	/**
	 * Bound in loadImages by successive canvas.nextImageSlot calls in the same order as the
	 * fourteen paths listed in the constructor, counting the instance field imgHudBar, so
	 * inserting or moving a path means moving its assignment to match.
	 */
	public static SizedImage imgBullet, imgButtons, imgDialog, imgBomb, imgMissile, imgTarget, imgSpark, imgCrater, imgIcon, imgGauge, imgCursor, imgHitSpark, imgWreck;
	public SizedImage imgHudBar;
	/**
	 * Set by the first loadImages call after reset; while true, enterStage skips every load step
	 * and loadImages skips the stage intro message.
	 */
	public boolean assetsLoaded = false;
	 
	/**
	 * fireBullets launches a missile spread only when this is zero or less, then sets it to 12.
	 */
	public static int missileCooldown = 0;
	/**
	 * 0 fires the gun spread, 1 fires missiles and 99 fires nothing; update's key handling
	 * switches among these three values.
	 */
	public static int fireMode = 99; // 无攻击
	public final int baseIndex = 0;
	public final int stepSize = 1;
	/**
	 * Set once the last stage outside storyMode is finished; while true, the dialog's continue
	 * action no longer advances stage and goes to name entry or the start screen instead of the
	 * next stage intro.
	 */
	public static boolean lastStage = false;
	///////////////////// 道具需要财富
	public PayManager payManager=PayManager.getInstance();
	
	/**
	 * Written as the second int of the saved record by saveProgress.
	 */
	public static int saveSlot = 1;
	/**
	 * Summed over all five entries by drawScore and hasBeatTarget; resetStage clears only the
	 * current stage's entry.
	 */
	public static int[] stageScores = new int[5]; // score per stage
	
	// ---- Radar dots (the active actors) ----
	public static int[][] radarDots = new int[55][3]; // [index][0]=x, [1]=y, [2]=variant
	public static int radarDotCount = 0;
	public int blinkFrame = 0; // used to animate a small blinking radar dot

	// ---- Wreck effect slots ----
	public static int[][] effectSlots = new int[50][2]; // [i][0]=x, [i][1]=y (0 = empty)
	/**
	 * Advanced once per render in every state; the gun fires on multiples of 4 and the bomb's side
	 * animation steps on even values.
	 */
	public static int frameCount; // incremental frame counter for animations

	// ---- Hero resources ----
	public static int lives = 2; // player lives
	public static int bombs = 2; // remaining bombs

	// ---- Menu/navigation indices ----
	public int menuIndex = 0; // general menu selection
	private int selectIndex = 0; // selection index for sub-menus
	
	public boolean needsReload=false;
	// ---- Sprites ----
	public static GameObject[] sprites; // sprite pool
	public static int gunShotType = 0;
	public static int missileShotType = 4;
	
	public static int gunShotCount = 1;
	public static int missileShotCount=1;
	public static int cannonLevel = 1;
	public static int spriteCount; // number of used sprites in buffer
	/**
	 * Twenty records of four ints: type, world x, world y and current frame; a type of 6 marks the
	 * record free.
	 */
	public static int[] explosions = new int[4 * 20]; // explosion records
	public int offsetX, offsetY, facing = 0; // per-frame draw offsets/direction
	/**
	 * Same four-int layout as explosions, but the first int is 1 for a free record and 0 while a
	 * bullet is playing.
	 */
	public static int[] enemyBullets = new int[4 * 20]; // enemy bullets state
	public final int defaultState = 1;

	// ---- Bomb/Explosion ----
	public static int explosionY; // falling bomb vertical position
	public static int explosionSpeed = 5;
	public static int explosionFrame = 0;
	public static boolean bombActive = false;
	public int bombTimer = 0;

	// ---- Misc buffers ----
	public static int[] tempBuffer = new int[60]; // general temp buffer
	
	/**
	 * Kept in descending order because the hero's Y shrinks as it moves up and checkThreshold only
	 * ever tests the next entry.
	 */
	private int[] messageThresholds = { 1696, 1440, 1130, 1110, 1000, 380 }; // hero Y positions that trigger messages
	private int nextThreshold = 0; // next index to check in thresholds
	public static boolean pauseLock = false;

    /**
     * Lists the image paths for loadImages, builds the shot pool and creates the explosion and
     * enemy-bullet actors; their kinds 26 and 28 are what onShow uses to pick their animation
     * templates.
     */
    public GameScene(GameCanvas cv) {
        canvas = cv;
        imagePaths = new Vector<>();
        imagePaths.addElement("/bullet.png");
        imagePaths.addElement("/1.png"); 
        imagePaths.addElement("/tou.png");
        imagePaths.addElement("/ming.png");
        imagePaths.addElement("/zhadan.png");
        imagePaths.addElement("/2.png"); 
        imagePaths.addElement("/3.png");
        imagePaths.addElement("/zhadankeng.png");
        imagePaths.addElement("/hpTou.png");
        imagePaths.addElement("/6.png");
        imagePaths.addElement("/5.png");
        imagePaths.addElement("/fashexiaoguo.png");
        imagePaths.addElement("/danhua.png");
        imagePaths.addElement("/sui.png");

        loaded = false;
        // With 10 steps, handleAction loads the map at step 5, the scene at step 8, and the texts
        // plus animation at step 9; every other step does nothing.
        totalLoadCVals = 10;
        Painter.setup((byte) 1);
        sprites = new GameObject[40];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new GameObject();
        }
        Actor.explosionActor = new Actor(canvas);  
        Actor.explosionActor.kind=26;
        Actor.enemyBulletActor=new Actor(canvas);  
        Actor.enemyBulletActor.kind=28;
        // Hands this scene to the shared name input that drives state 19.
        GameCanvas.nameInput.init(this, cv);
    }

    /**
     * Takes fourteen image slots in order; only the first call after reset shows the stage intro
     * in the message dialog and restarts the story thresholds. The style 3 chosen for stage 5
     * makes the dialog's confirm key show text 65, while style 0 makes it request payment.
     */
    public void loadImages() {
    	imgBullet = canvas.nextImageSlot();
    	imgButtons = canvas.nextImageSlot();
    	imgDialog = canvas.nextImageSlot();
    	imgBomb = canvas.nextImageSlot();
    	imgMissile= canvas.nextImageSlot();
    	imgTarget = canvas.nextImageSlot();
    	imgSpark = canvas.nextImageSlot();
    	imgCrater= canvas.nextImageSlot();
    	imgHudBar = canvas.nextImageSlot();
    	imgIcon  = canvas.nextImageSlot();
    	imgGauge = canvas.nextImageSlot();
    	imgCursor = canvas.nextImageSlot();
    	imgHitSpark = canvas.nextImageSlot();
    	imgWreck = canvas.nextImageSlot();
        if (!assetsLoaded) {
        	showMessage(GameCanvas.getText(5+stage), stage==5?3:0);
        	assetsLoaded=true;
        	nextThreshold = 0;
        }
    }


    /**
     * Binds the explosion and enemy-bullet templates, builds a fresh smoke actor and refreshes the
     * canvas sprites; a hero with no lives left is given 2 again.
     */
    public void onShow(){
    	Actor.explosionActor.template = GameCanvas.animations[Actor.explosionActor.kind];
    	Actor.enemyBulletActor.template = GameCanvas.animations[Actor.enemyBulletActor.kind];
    	initSmoke();
        canvas.updateSprites();
        if(lives<=0)lives=2;
    }

    /**
     * Runs one load step per call, identified by cal, until assetsLoaded is set.
     */
    public void enterStage(int cal){
        if(assetsLoaded)return;
        handleAction(stage,cal);
    }

    /**
     * Picks the load action for step cal out of totalLoadCVals; totalLoadCVals>>1 is 5 when the
     * total is 10. Any exception is printed and swallowed, so a failed step does not stop the
     * caller's loading sequence.
     */
    public void handleAction(int script,int cal){
	    try {
	        if(cal==totalLoadCVals>>1)
	            canvas.loadMap(script);
	        else if(cal==totalLoadCVals-2)
	            canvas.loadScene(script);
	        else if(cal==totalLoadCVals-1) {
	            canvas.loadTexts(script);
	            canvas.prepareAnimation(script, cal);
	        }
	    }catch (Exception e){
	    	e.printStackTrace();
	    }
    }


    /**
     * Returns the image slots to the canvas and asks the VM to collect garbage.
     */
    public void releaseResources() {
        if (canvas != null) {
        	canvas.resetImageSlots();
        }
        System.gc();
    }

    
    /**
     * Called at the start of every render. Fire mode 99 means no attack. Mode 0 fires the gun's
     * spread every fourth frame. Mode 1 fires a missileShotCount-sized spread whenever
     * missileCooldown is at or below zero, then sets the cooldown to 12. Nothing in this class
     * decrements missileCooldown.
     */
    private void fireBullets(){
    	if(fireMode==99)return;
    	if (fireMode == 0 && frameCount%4==0) {
                // Directions 2 and 6 face right and left, so for gun types 1 and 3 a horizontal
                // spread is nudged 4 pixels down or 2 pixels up through spawnSpreadRing's y
                // offset.
                if(gunShotType==1) {
                	if(Actor.player.direction!=2&&Actor.player.direction!=6) {
                		spawnSpreadRing(Actor.player,gunShotType,Actor.player.direction,gunShotCount,15,0,0);
                	}else {
                		spawnSpreadRing(Actor.player,gunShotType,Actor.player.direction,gunShotCount,15,0,4);
                	}
                }else if(gunShotType==3) {
                	if(Actor.player.direction!=2&&Actor.player.direction!=6) {
                		spawnSpreadRing(Actor.player,gunShotType,Actor.player.direction,gunShotCount,15,0,0);
                	}else {
                		spawnSpreadRing(Actor.player,gunShotType,Actor.player.direction,gunShotCount,15,0,-2);	
                	}	
                }else {
            		spawnSpreadRing(Actor.player,gunShotType,Actor.player.direction,gunShotCount,15,0,0);	
                }
        }
        if (fireMode==1 && missileCooldown<=0) {
        		// Missiles use lineLen 7 where the gun uses 15; both spreads start from the hero's
        		// current direction.
        		spawnSpreadRing(Actor.player,missileShotType,Actor.player.direction,missileShotCount,7,0,0);
             missileCooldown = 12;
        }
        	
   }
    // ---------------- Input handling ----------------
    // Handles key polling and state transitions for different modes
    public void update() {
        switch (state) {
            case 8: {

                // Movement keys are tested in the order left, right, down, up, so only one axis
                // moves at a time, and directions 6, 2, 0 and 4 feed the fire angles in
                // spawnSpreadRing. With no movement key held this method leaves velocity as it
                // was.
                if(GameCanvas.isKeyHeld(1024)) {
            		Actor.player.velocityX = -4;
            		Actor.player.velocityY = 0;
            		Actor.player.direction = 6;
            		Actor.player.setSequence(10, false, true);
                }else if(GameCanvas.isKeyHeld(2048)) {
            		Actor.player.velocityX = 4;
            		Actor.player.velocityY = 0;
            		Actor.player.direction = 2;
            		Actor.player.setSequence(11, false, true);
                }else if(GameCanvas.isKeyHeld(8192)) {
            		Actor.player.velocityX = 0;
            		Actor.player.velocityY = 4;
            		Actor.player.direction = 0;
            		Actor.player.setSequence(9, false, true);
                }else if(GameCanvas.isKeyHeld(4096)) {
            		Actor.player.velocityX = 0;
            		Actor.player.velocityY = -4;
            		Actor.player.direction = 4;
            		Actor.player.setSequence(8, false, true);
            	}
                
                if (GameCanvas.isKeyPressed(16384)) {
                	// The 16384 key cycles the attack: fire mode 0 goes to off, and both 1 and off go
                	// to 0.
                	switch(fireMode) {
					   case 0:
						   fireMode = 99;
						   break;
					   case 1:
						   fireMode = 0;
						   break;
					   case 99:
						   fireMode = 0;
						   break;
					   default:
						   break;
					}
                	
                }else if(GameCanvas.isKeyPressed(16777216)
						|| GameCanvas.isKeyPressed(67108864)){
					switch(fireMode) {
					   case 0:
						   fireMode = 1;
						   break;
					   case 1:
						   fireMode = 99;
						   break;
					   case 99:
						   fireMode = 1;
						   break;
					   default:
						   break;
					  }
				}
                
                // Called on every frame the key is held; dropBomb returns at once while a blast is
                // active, so holding the key spends one bomb per blast.
                if (GameCanvas.isKeyHeld(134217728) || GameCanvas.isKeyHeld(268435456)){
					dropBomb();
				}

                // Opens the message dialog with style 0, so confirming there requests payment.
                if (GameCanvas.isKeyPressed(131072)) {
                    showMessage(GameCanvas.getText(10), 0);
                }
                
                if (GameCanvas.isKeyPressed(32768)) {
                	openPauseMenu();
                }

                break;
            }
            case 12: {
            	 // menuIndex, set from showMessage's style value, decides the confirm action: 0
            	 // requests payment and resumes play only on success, 1 continues to the next
            	 // stage, 2 ends the run, 3 shows a further text.
            	 if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16384)) {
            	        if (menuIndex == 0) { 
            	        	///////////////////// 道具需要财富
            	            if (payManager.requestPay(MainMIDlet.instance, canvas, 1, "PayRecord1", this)) {
                	        	state=8; 
            	            }
            	            
            	        } else if (menuIndex == 1) { 
            	            // Start Game / Restart
            	        	if(MainMenuScreen.loadPending) {
            	        		// With a load pending, the wreck and crater slots are reset and
            	        		// the scene returns straight to the start screen without touching
            	        		// stage or saving.
            	        		effectSlots = new int[5*10][2];
            	        		Actor.craters = new int[3*10][2];
            	        		Actor.lowHealth = false;
                    	        canvas.menuScreen.showStartScreen();
                    	        canvas.introScreen.transitionTo(this, canvas.menuScreen);
            	        		
            	        	}else {
                	            // Finishing stage 4 outside storyMode marks the last stage, so
                	            // the stage counter is not advanced past it.
                	            if(!MainMenuScreen.storyMode&&stage==4) {
                	            	lastStage = true;
                	            }
                	            if(!lastStage){
                	            	if(!MainMenuScreen.storyMode){
                	            		stage++;
									}else{
                	            		// In storyMode, stage 5 wraps back to 0 and resets hero
                	            		// stats, bombs and lives to their starting values.
                	            		if(stage==5) {
											stage = 0;
											MainMenuScreen.storyMode = false;// 清除剧情模式标记
											Actor.lowHealth = false;
											Actor.respawning = false;
											if(Actor.player!=null) {
												Actor.player.stateTimer =0;
												Actor.player.health =Actor.player.maxHealth;
											}

											GameScene.gunShotType = 0;
											GameScene.gunShotCount = 1;
											GameScene.missileShotType = 4;
											GameScene.missileShotCount =1;
											GameScene.bombs = 2;
											GameScene.lives = 2;
										}
                	            	}
                	            }
                	            // Wreck slots drop to 30 here against 50 in the other reset paths;
                	            // addEffect and drawEffects follow effectSlots.length, so either
                	            // size works.
                	            effectSlots = new int[3*10][2];
        	            		Actor.craters = new int[3*10][2];
        	            		Actor.lowHealth = false;
                	            // Saves the stage as adjusted above; saveProgress also turns a
                	            // stage of 5 into 0 before writing.
                	            saveProgress();
                	            if(lastStage){
                	            	// A total above any entry of the score table leads to name
                	            	// entry in state 19; otherwise the scene returns to the start
                	            	// screen.
                	            	if(hasBeatTarget()) {
        	        	    		state = 19;
									}else {
										canvas.menuScreen.showStartScreen();
                	        	        canvas.introScreen.transitionTo(this, canvas.menuScreen);
									}
                	            }
                	            else{
	        	        	        canvas.menuScreen.showStageIntro(1);
	        	        	        canvas.introScreen.transitionTo(this, canvas.menuScreen);
                	            }
            	        	}
            	            
            	        } else if (menuIndex == 2) { 
            	            if(hasBeatTarget()) {
    	        	    		state = 19;
							}else {
								canvas.menuScreen.showStartScreen();
            	        	    canvas.introScreen.transitionTo(this, canvas.menuScreen);
							}
            	                     
            	        } else if (menuIndex == 3) { 
            	            showMessage(GameCanvas.getText(65), 0);           
            	        }
                   
            	    } else if (GameCanvas.isKeyPressed(65536) && Actor.gameOver) {
            	    	// the right soft key is ignored after game over
            	    } else if (GameCanvas.isKeyHeld(4096)) {
            	    	// scroll the message text up
            	    	canvas.scrollOffset -= 10;
            	    	// Clamped so scrolling never goes above the first line of text.
            	    	if (canvas.scrollOffset < 0) {
            	    		canvas.scrollOffset = 0;
            	    	}
            	    } else if (GameCanvas.isKeyHeld(8192)) {
            	    	// scroll the message text down
            	    	canvas.scrollOffset += 10;
            	    	// Clamped so the last visible line is the last line of the text.
            	    	if (canvas.scrollOffset > canvas.textHeight - canvas.clipHeight) {
            	    		canvas.scrollOffset = canvas.textHeight - canvas.clipHeight;
            	    	}
            	    }
                break;
            }
            case 13: {
            	if(GameCanvas.isKeyPressed(1024)){
            		// Left and right both skip index 1, so the menu cycles 0, 2, 3, 4, 5: from 0
            		// left gives 5, from 2 left gives 1 and then 0, and from 0 right gives 1 and
            		// then 2. The caption is text 27 plus the index.
            		selectIndex = (selectIndex == 0) ? 5 : (selectIndex - 1);
            		if(selectIndex==1) selectIndex--;
            		canvas.setText(GameCanvas.getText(27 + selectIndex), 240,320,null);
            		
            	}else if(GameCanvas.isKeyPressed(2048)){
            		selectIndex = (selectIndex == 5) ? 0 : (selectIndex + 1);
            		if(selectIndex==1) selectIndex++;
            		canvas.setText(GameCanvas.getText(27 + selectIndex), 240,320,null);
            		
            	}else if(GameCanvas.isKeyPressed(32768)||GameCanvas.isKeyPressed(16384)){
            		// Confirm acts on the shown entry: 0 resumes play, 3 opens help, and 2, 4 and
            		// 5 open confirm dialogs in states 22, 14 and 15, each with its own text.
            		switch(selectIndex) {
					case 0 -> state = 8;
					case 1 -> state = 17;
					case 2 -> {
                        canvas.setText(GameCanvas.getText(66), 214, 320, imgDialog.image);
                        state = 22;
                    }
					case 3 -> {
						canvas.menuScreen.openHelp(1);
	    	        	canvas.introScreen.transitionTo(this, canvas.menuScreen);
					}
					case 4 -> {
                        canvas.setText(GameCanvas.getText(33), 214, 320, imgDialog.image);
                        state = 14;
                    }
					case 5 -> {
                        canvas.setText(GameCanvas.getText(34), 214, 320, imgDialog.image);
                        state = 15;
                    }
					default -> {
					}

				}
            	}else if(GameCanvas.isKeyPressed(65536)) {
            		state = 8;  
            	}
            	break;
            }
            case 14:
            case 15:
            case 22:
            {
            	// Confirm in state 14 returns to the start screen, in 15 asks the canvas to exit,
            	// and in 22 restarts the stage through resetStage; the 65536 key cancels back to
            	// play.
            	if(GameCanvas.isKeyPressed(32768)){
            		if(state==14) {
						canvas.menuScreen.showStartScreen();
                        canvas.introScreen.transitionTo(this, canvas.menuScreen);
                    }else if(state==15){
            			canvas.exitRequested = true;
            		}else{
            			resetStage();
            		}
            		
            	}else if(GameCanvas.isKeyPressed(65536)) {
            		state = 8; 
            	}
            	break;
            }
            case 17: {
            	updateMenu();
            	break;
            }
            case 19:
            	// Name entry handles all input while in state 19.
            	GameCanvas.nameInput.tick();
            	break;
            case 20:
            	// Only the 65536 key leaves the score table, returning to the start screen with
            	// menuMode 1.
            	if(GameCanvas.isKeyPressed(65536)) {
					canvas.menuScreen.showStartScreen();
					canvas.menuScreen.menuMode = 1;
					canvas.introScreen.transitionTo(this, canvas.menuScreen);
				}
            	break;
            default:
            	break;
        }
    }
    
    /**
     * Adds all five stage scores and returns true as soon as the total is strictly above any table
     * entry, so beating the lowest is enough. Example: a total of 500 against scores 900, 600, 400
     * returns true at the third entry; an empty table gives false.
     */
    private boolean hasBeatTarget() {
    	int n = stageScores[0]+stageScores[1]+stageScores[2]+stageScores[3]+stageScores[4];
    	for(int i=0;i<NameInput.scores.length;i++) {
			
    		if(n>NameInput.scores[i]) {
				return true;
			}
		}
    	return false;
	}
    
    /**
     * Up or down flips selectedChoice between 0 and 1; back or confirm returns to the pause menu.
     */
    private void updateMenu() {
    	if(GameCanvas.isKeyPressed(4096)||GameCanvas.isKeyPressed(8192)) {
			MainMenuScreen.selectedChoice = MainMenuScreen.selectedChoice == 0 ? 1 : 0;
		}
    	if(GameCanvas.isKeyPressed(65536)) {
			state = 13; 
		}
    	if(GameCanvas.isKeyPressed(32768)||GameCanvas.isKeyPressed(16384)){
    		if(MainMenuScreen.selectedChoice==0) {
    		}
    		state = 13; 
    	}
    }
    
   /**
    * Restarts the current stage through the menu screen's enterGame and clears the game-over and
    * low-health flags.
    */
   private void resetStage() {
    	canvas.menuScreen.enterGame();
   		
   		// The effect slots and crater slots are replaced, and the current stage's score is cleared
   		// unless storyMode is on.
   		effectSlots = new int[5*10][2];
   		Actor.craters = new int[3*10][2];
   		Actor.gameOver = false;
        Actor.lowHealth = false;
        
        if (!MainMenuScreen.storyMode) {
        	stageScores[stage] = 0;
		}
    }
   
   /**
    * Handles the key-down edge in gameplay only: it turns the hero and starts animation sequences
    * 0 to 3, while update's held-key branch uses sequences 8 to 11 and also sets velocity.
    */
   public void onKeyDown(int keyCode) {
	    if (state != 8) return; // 只在战斗状态下处理

	    switch (keyCode) {
	        case 1024:
	            Actor.player.direction = 6;
	            Actor.player.setSequence(2, true, true);
	            break;
	        case 2048:
	            Actor.player.direction = 2;
	            Actor.player.setSequence(3, true, true);
	            break;
	        case 4096:
	        	Actor.player.direction = 4;
	            Actor.player.setSequence(0, true, true);
	            break;
	        case 8192:
	        	Actor.player.direction = 0;
	            Actor.player.setSequence(1, true, true);
	            break;
	        default:
	        	break;
	    }
	}



    /**
     * fireBullets and the frame counter run before the state switch, so they run on every render
     * whatever the state.
     */
    public void render() {
    	fireBullets();
    	frameCount++;
    	graphics.setClip(0, 0, 240, 320);

        switch (state) {
            case 8: {
            	// Layers are drawn back to front: map, wreck marks, craters, canvas sprites,
            	// explosions, bomb blast, enemy bullets and smoke, then shots and the HUD on top;
            	// reordering these calls changes what covers what.
            	canvas.updateSprites();
                canvas.tileMap.render(graphics);
                drawEffects();
                Actor.drawCraters(graphics);
                canvas.drawSprites();
                drawExplosions();
                drawBombBlast();
                drawEnemyBullets();
                if(Actor.lowHealth)drawSmoke();
                graphics.setClip(0, 0, 240, 320);
                Painter.draw(graphics, GameCanvas.active);
                // Shots are drawn at their positions before updateSprites moves them, and dead
                // ones are removed only after that update.
                drawSprites();
                updateSprites();
                drawHitSparks();
                drawHud();
                drawScore();
                drawRadar();
                
                // The threshold check runs after drawing, so a story message opened here first
                // shows on the next render, in state 12.
                checkThreshold(Actor.player.y);
                break;
            }
            case 9: {
            	drawWin();
            	break;
            }
            case 10: {
            	drawGameOver();
            	break;
            }
            case 11: {
            	drawPause();
            	break;
            }
            case 12: {
                drawStage();
                // 对话框
                GameCanvas.drawFrame(graphics, 0, (320 - canvas.clipHeight >> 1) - 5 - 5, 240, canvas.clipHeight + 10 + 10);
                canvas.paintText(graphics, 3, 320 - canvas.clipHeight >> 1, imgDialog.image);

                // 软键
                MainMenuScreen.drawSoftKeys(graphics, GameCanvas.getText(54), "");
                break;
            }
            case 13: {
            	drawStage();
                String pauseTitle = GameCanvas.getText(27 + selectIndex);

                // 背景：水平/垂直居中
                GameCanvas.drawFrame(graphics, 240 - GameCanvas.textFont.stringWidth(pauseTitle) - 15 * 2 >> 1, (320 - canvas.textHeight >> 1) - 3, GameCanvas.textFont.stringWidth(pauseTitle) + 15 * 2, canvas.textHeight + 3 * 2);

                // 标题：水平居中
                canvas.paintText(graphics, 240 - GameCanvas.textFont.stringWidth(pauseTitle) >> 1, 320 - canvas.textHeight >> 1, null);

                // 左右箭头
                int arrowRow = 320 - canvas.textHeight + GameCanvas.lineHeight >> 1;
                // Both arrows share one random value per frame; with a 60-pixel title they sit at
                // x 80 and 155.
                int rndA = GameCanvas.nextRandom();
                GameCanvas.drawTriangleArrow(graphics, 2, 120 - (GameCanvas.textFont.stringWidth(pauseTitle) >> 1) - 10, arrowRow, 5, rndA);
                GameCanvas.drawTriangleArrow(graphics, 3, 120 + (GameCanvas.textFont.stringWidth(pauseTitle) >> 1) + 5, arrowRow, 5, rndA);

                MainMenuScreen.drawSoftKeys(graphics, GameCanvas.getText(54),GameCanvas.getText(56));
            	break;
            }
            case 14:
            case 15:
            case 22:
            {
            	drawStage();
            	
            	// Sized from the text last laid out by canvas.setText, plus 5 pixels on each side,
            	// and centred on the screen.
            	GameCanvas.drawFrame(graphics, 240 - canvas.textWidth - 5 * 2 >> 1, (320 - canvas.textHeight >> 1) - 3, canvas.textWidth + 5 * 2, canvas.textHeight + 3 * 2);
                canvas.paintText(graphics, 240 - canvas.textWidth - 4 >> 1, 320 - canvas.textHeight >> 1, imgDialog.image);

                MainMenuScreen.drawSoftKeys(graphics, GameCanvas.getText(54), GameCanvas.getText(56));
            	break;
            }
            case 17: {
            	graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x0B2314);
				graphics.fillRect(0, 0, 240, 320);
            	MainMenuScreen.drawChoiceList();
            	break;
            }
            case 19:
            	GameCanvas.nameInput.renderEntry(graphics);
            	break;
            case 20:
            	GameCanvas.nameInput.renderScores(graphics);
            	break;
            default:
            	break;
        }
    }
    
    private void drawScore() {
    	// Story mode shows a fixed text; otherwise text 72 is followed by the summed score of all
    	// five stages.
    	int s = stageScores[0]+stageScores[1]+stageScores[2]+stageScores[3]+stageScores[4];
		graphics.setColor(0xFFFF00);
		if(MainMenuScreen.storyMode) {
			graphics.drawString(GameCanvas.getText(71),230, 2, 24);
		}else {
			graphics.drawString(GameCanvas.getText(72)+s, 230, 2, 24);
		}
	}

    private void drawRadar() {
    	blinkFrame++;
    	// blinkFrame cycles 0..8 and grows the ring around variant-1 dots from a diameter of 3
    	// to 19.
    	if(blinkFrame>8)blinkFrame=0;
    	graphics.setColor(0x00, 0x79, 0x00);
    	graphics.setColor(0x00, 0x60, 0x00);
    	// Draws the radar scanlines, one every third row from y 241 to 289, across x 186 to 240.
    	for (int i = 1; i < 50; i++) {
    		if(i%3==1) {
    			graphics.drawLine(186, 240 + i, 240, 240 + i);	
    		}
		}
    	
    	// Positions are taken relative to the camera and scaled from the 240 by 320 screen to a 45
    	// by 50 radar: a point 120 pixels right of and 160 below the camera maps to offsets 22 and
    	// 25, drawn at 212, 265.
    	int heroScaleX = (Actor.player.x - TileMap.cameraX) * 45 / 240;
    	int heroScaleY = (Actor.player.y - TileMap.cameraY) * 50 / 320;
    	
    	for(int i=0;i<radarDotCount;i++) {
    		graphics.setColor(0xFF0000);
    		int scaleX = (radarDots[i][0] - TileMap.cameraX) * 45 / 240;
    		int scaleY = (radarDots[i][1] - TileMap.cameraY) * 50  / 320;
    		// A dot is drawn only while its scaled y is under 50 and its scaled x is over -4.
    		if(240 + scaleY < 290&&190 + scaleX>186) {
    			if(radarDots[i][2]==1) {
    				graphics.setColor(0xFFFF00);
    				// The arc's box moves out by blinkFrame as it grows by twice that, keeping the
    				// ring centred on the 3-pixel dot.
    				graphics.drawArc(190 + scaleX -blinkFrame, 240 + scaleY - blinkFrame, 3+2*blinkFrame, 3+2*blinkFrame, 0, 360);
    				graphics.fillRect(190 + scaleX, 240 + scaleY, 3, 3);
    			}else {
    				graphics.fillRect(190 + scaleX, 240 + scaleY, 3, 3);
    			}
    		}
    	}
    	
    	graphics.setColor(0x13b7bf);
    	graphics.fillRect(190 + heroScaleX, 240 + heroScaleY, 3, 3);
	}

	private void drawEffects() {
    	graphics.setClip(0, 0, 240, 320);
        // Draw the wreck effects
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][1] != 0) {
                // The wreck image is offset 23 pixels left and 16 up from the stored point, and
                // only rows between -50 and 320 are drawn.
                int drawX = effectSlots[i][0] - TileMap.cameraX - 23 + TileMap.offsetX;
                int drawY = effectSlots[i][1] - TileMap.cameraY - 16;
                if(drawY>-50&&drawY<320) {
                	graphics.drawImage(imgWreck.image, drawX, drawY, 0);
                }
            }
        }
    }

    /**
     * Fills the first slot whose y is 0 and stops; when every slot is taken the effect is dropped,
     * and a y of 0 is never stored because the loop does not start.
     */
    public static void addEffect(int x, int y){
    	 int i = 0;
         while (y != 0) {
             if (effectSlots[i][1] == 0) {
                 effectSlots[i][0]=x;
                 effectSlots[i][1] = y;
                 y = 0;
             }
             i++;
             if (i >= effectSlots.length) return;
         }
    }


	/**
	 * Plain full-screen text screens for states 9, 10 and 11.
	 */
	private void drawWin(){
        // draw a simple black background with a message
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x0FFFFF);
        graphics.drawString("Game Win !", 120, 160, 17);
    }

    private void drawGameOver() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x0FFFFF);
        graphics.drawString("Game Over !", 120, 160, 17);
    }

    private void drawPause() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x0FFFFF);
        graphics.drawString("Pause !", 120, 160, 17);
    }

    // ---------------- HUD rendering ----------------
    // Draws the bottom HUD bar: lives, bombs and HP bar
    public void drawHud() {
    	graphics.setColor(0x000000);
        // cursorX walks right across the bar: past the bar image, 13 pixels for the lives icon,
        // then the lives text plus 4.
        int cursorX = imgHudBar.getWidth(); // UI overlay left anchor
        
        Painter.drawImageClipped(0, 320 - imgHudBar.getHeight(), imgHudBar.getWidth(), imgHudBar.getHeight(), 0, 0, imgHudBar.image, graphics);
        
        Painter.drawImageClipped(cursorX+2, 303, 11, 8, 8, 7, imgBomb.image, graphics);
        cursorX+= 13; 

        graphics.setClip(0, 0, 240, 320);
        Painter.drawText("X"+lives, graphics, cursorX+2, 320-GameCanvas.lineHeight, 0, 0xFFFFFF, 0xFFFFFF, 20);
        cursorX += GameCanvas.textFont.stringWidth("X"+lives)+4;

        // right: bombs
        String bombs = "X"+GameScene.bombs;
        int bombInfoWidth = GameCanvas.textFont.stringWidth(bombs)+2;
        
        Painter.drawImageClipped(232 - bombInfoWidth, 296, 8, 15, 0, 0, imgBomb.image, graphics);
        
        graphics.setClip(0, 0, 240, 320);
        Painter.drawText(bombs, graphics, 240 - bombInfoWidth, 320-GameCanvas.lineHeight, 0, 0xefffff, 0xefffff, 20);
        // The health bar fills what is left between the lives text and the bomb counter. Example:
        // a 40-pixel bar image and 14-pixel X2 texts give cursorX 71 and bombInfoWidth 16, so the
        // bar sits at x 75 with width 240 - 71 - 16 - 16 = 137.
        GameCanvas.drawProgressBar(graphics, Actor.player.health, Actor.player.maxHealth, cursorX+4, 310, (240-cursorX-8-8-bombInfoWidth), 7);
    }

    public void showMessage(String text, int styleInt) {
    	// styleInt becomes menuIndex and so chooses the confirm action of the message dialog in
    	// update.
    	menuIndex = styleInt;
    	canvas.setText(text, 234, 192, imgDialog.image);
		state = 12;
    }
    
    /**
     * Prepares for a new load: clears assetsLoaded so enterStage and the intro message run again,
     * resets the canvas scene, frees every explosion and enemy-bullet record and stops any bomb.
     */
    public void reset() {
        // reset all gameplay timers, counters, and state variables
    	assetsLoaded = false;
    	
    	needsReload =false;
    	
        canvas.resetScene();
        
        // Marks every slot free: 6 for explosion records and 1 for enemy bullet records.
        for (int i = 0; i < 20; i++) {
            explosions[i << 2] = 6;
        }
        for (int i = 0; i < 20; i++) {
            enemyBullets[i << 2] = 1;
        }
        
        GameScene.bombActive = false;
        bombTimer = 0;
    }
    
    public void openPauseMenu() {
    	// Opens the pause menu on its first entry, with that entry's caption.
    	selectIndex = 0;
    	canvas.setText(GameCanvas.getText(27), 240, 320, null);
    	state = 13;
    }
    
    /**
     * Draws the frozen play view behind dialogs and menus without updating anything.
     */
    public void drawStage() {
    	canvas.tileMap.render(graphics);
    	canvas.drawSprites();
    	drawSprites();
    }

    /**
     * Draws a hit spark for each shot in the live range whose alive flag is off.
     */
    public static void drawHitSparks() {
        for (int i = 0; i < spriteCount; i++) {
        	if(!sprites[i].alive) {
        		sprites[i].drawHitSpark(sprites[i].screenX + TileMap.offsetX, sprites[i].screenY, graphics);
        	}
        }
    }

    public static void drawSprites() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].draw(graphics);
        }
    }

    private static void updateSprites() {
        // Walks backwards because removeSprite moves the last live shot into the freed index;
        // going down means that shot was already updated this frame. Example: with 3 live, index 1
        // dies, index 2 moves to 1, and the loop continues at 0.
        for (int i = spriteCount - 1; i >= 0; i--) {
        	sprites[i].update();
        	if(!sprites[i].alive) {
        		removeSprite(i);
        	}
        }
    }
    
    /**
     * Swap-removes shot n: the last live object takes its place and the dead one moves just past
     * the live range, so every object stays in the pool; order is not kept, and n must be below
     * spriteCount.
     */
    public static void removeSprite(int n) {
        spriteCount--;
        if (n != spriteCount) {
            GameObject removed = sprites[n];
            sprites[n] = sprites[spriteCount];
            sprites[spriteCount] = removed;
        }
    }

    /**
     * Reuses the next spare pool object; with 40 already live the shot is silently dropped.
     */
    public static void addSprite(int spriteIndex, boolean valid, int x, int y, int config, int dir) {
        if (spriteCount > 39) return;
        sprites[spriteCount++].spawn(spriteIndex, valid, x, y, config, dir);
    }
    
    
    /**
     * Spawns node shots fanned around a direction; the gap is 100 / node degrees capped at 20, so
     * node must be at least 1. Even counts straddle the centre: node 4 gives offsets of 10 and 30
     * degrees either side. Odd counts add a centre shot: node 3 gives 0 and 20 either side.
     */
    public static void spawnSpreadRing(Actor actor, int drawMode, int ring, int node, int lineLen, int x, int y) {
        int angle = 100 / node;
        int angleStep = (angle > 20) ? 20 : angle;
        int count = node / 2;
        int odd = node % 2;

        int dirAngle = 0; // 方向角度（默认 0）
        // Angles count 0 as right and 90 as up, because the spawn methods subtract the sine from
        // y; direction 0, which moves the hero down, fires at 270.
        switch (ring) { // ring 决定飞行方向
            case 0: dirAngle = 270; break;
            case 1: dirAngle = 315; break;
            case 2: dirAngle = 0;   break;
            case 3: dirAngle = 45;  break;
            case 4: dirAngle = 90;  break;
            case 5: dirAngle = 135; break;
            case 6: dirAngle = 180; break;
            case 7: dirAngle = 225; break;
            default: break;
        }

        if (odd == 0) {
            for (int j = 0; j < count; j++) {
            	int s = angleStep * j + angleStep / 2; // s 是子弹相对中心方向的角度偏移，用来让它们散开
                spawnOffset(actor, drawMode, dirAngle -s, x, y, lineLen);
                spawnOffset(actor, drawMode, dirAngle +s, x, y, lineLen);
            }
        } else {
            for (int j = 0; j < count; j++) {
            	int s = angleStep * j + angleStep; // s 是子弹相对中心方向的角度偏移，用来让它们散开
                spawnOffset(actor, drawMode, dirAngle -s, x, y, lineLen);
                spawnOffset(actor, drawMode, dirAngle +s, x, y, lineLen);
            }
            spawnOffset(actor, drawMode, dirAngle, x, y, lineLen);
        }
    }
    
    /**
     * Same fan as spawnSpreadRing without the extra x, y shift, with lineLen before ring and node,
     * and with diagonal directions 1, 3, 5 and 7 mapped to 225, 135, 45 and 315 instead of 315,
     * 45, 135 and 225.
     */
    public static void spawnRing(Actor actor, int drawMode, int lineLen, int ring, int node) {
        int angle = 100 / node;
        int angleStep = (angle > 20) ? 20 : angle;
        int count = node / 2;
        int odd = node % 2;

        int dirAngle = 0; // 方向角度（默认 0）
        switch (ring) { // ring 决定飞行方向
            case 0: dirAngle = 270; break;
            case 1: dirAngle = 225; break;
            case 2: dirAngle = 0;   break;
            case 3: dirAngle = 135; break;
            case 4: dirAngle = 90;  break;
            case 5: dirAngle = 45; break;
            case 6: dirAngle = 180; break;
            case 7: dirAngle = 315; break;
            default: break;
        }

        if (odd == 0) {
            for (int j = 0; j < count; j++) {
            	int s = angleStep * j + angleStep / 2; // s 是子弹相对中心方向的角度偏移，用来让它们散开
                spawnAimed(actor, drawMode, lineLen, dirAngle -s);
                spawnAimed(actor, drawMode, lineLen, dirAngle +s);
            }
        } else {
            for (int j = 0; j < count; j++) {
            	int s = angleStep * j + angleStep; // s 是子弹相对中心方向的角度偏移，用来让它们散开
                spawnAimed(actor, drawMode, lineLen, dirAngle -s);
                spawnAimed(actor, drawMode, lineLen, dirAngle +s);
            }
            spawnAimed(actor, drawMode, lineLen, dirAngle);
        }
    }

   /**
    * Places the shot offset pixels from the actor's centre along dir: 20, or 5 for kinds 15 and
    * 19.
    */
   public static void spawnAimed(Actor actorD, int drawMode, int lineLen, int dir) {
	   int offset = 20;
       if(actorD.kind==15||actorD.kind==19){
    	   offset = 5;
       }
       
       int bulletX0 = actorD.x + GameObject.cosScaled(offset, dir);
       int bulletY0 = actorD.y - GameObject.sinScaled(offset, dir);
       // The valid flag marks bullets fired by the hero, determined by reference identity with
       // Actor.player.
       addSprite(drawMode, actorD == Actor.player, bulletX0, bulletY0, lineLen, dir);
   }
   
    /**
     * Same muzzle point as spawnAimed, then shifted by offsetX and offsetY; lineLen comes last
     * here but third in spawnAimed.
     */
    public static void spawnOffset(Actor actorD, int drawMode, int dir, int offsetX, int offsetY, int lineLen) {
    	int offset = 20;
        if(actorD.kind==15||actorD.kind==19){
     	   offset = 5;
        }
        
        int bulletX0 = actorD.x + GameObject.cosScaled(offset, dir);
        int bulletY0 = actorD.y - GameObject.sinScaled(offset, dir);
        addSprite(drawMode, actorD == Actor.player, bulletX0 + offsetX, bulletY0 + offsetY, lineLen, dir);
    }
    
    
    // ---------------- Explosions and enemy bullets ----------------
   // Explosions: insert a new one into the first free slot
   public static void addExplosion(int type, int x, int y) {
       // Takes the first free record; when all 20 are busy the explosion is dropped.
       for (int i = 0; i < 20; i++) {
           int base = i << 2;
           if (explosions[base] == 6) {
               explosions[base] = type;
               explosions[base + 1] = x;
               explosions[base + 2] = y;
               explosions[base + 3] = 0;
               break;
           }
       }
   }
   
   public static void drawExplosions() {
       for (int i = 0; i < 20; i++) {
           int base = i << 2;
           if (explosions[base] != 6) {
        	   // The type doubles as the animation sequence and as the index into frameCounts, and
        	   // the fourth int is the frame to draw.
        	   Actor.explosionActor.template.drawFrame(graphics,
        		        explosions[base + 1] - TileMap.cameraX + TileMap.offsetX,
        		        explosions[base + 2] - TileMap.cameraY,
        		        false,false,false,Actor.explosionActor.template.frameAt(explosions[base]+ 0, explosions[base + 3]));
               // Advances one frame per render and frees the record after the last one: with 6
               // frames, frames 0 to 5 are drawn and the record is freed after the sixth draw.
               explosions[base + 3]++;
               if (explosions[base + 3] > Actor.explosionActor.template.frameCounts[explosions[base]] - 1) {
                   explosions[base] = 6;
               }
           }
       }
   }
   
   public void drawSmoke() {
	   if(Actor.smokeActor==null) return;
	   // Puts the smoke 4 pixels behind the hero, opposite its facing: facing up (4) puts it 4
	   // below. Any other direction keeps the previous offsets.
	   switch (Actor.player.direction) {
	   		case 4:
				offsetY=4;
				offsetX=0;
	   			Actor.smokeActor.sequence=0;
	   			break;
	   		case 0:
				offsetY=-4;
				offsetX=0;
				Actor.smokeActor.sequence=0;
	   			break;
	   		case 2:
				offsetX=-4;
				offsetY=0;
				Actor.smokeActor.sequence=0;
	   			break;
	   		case 6:
				offsetX=4;
				offsetY=0;
				Actor.smokeActor.sequence=0;
	   			break;
	   		default:
	   			break;
		}
	   Actor.smokeActor.template.drawFrame(graphics,
		        Actor.player.x - TileMap.cameraX + offsetX+ TileMap.offsetX,
		        Actor.player.y - TileMap.cameraY + offsetY,
		        false,false,false,Actor.smokeActor.template.frameAt(Actor.smokeActor.sequence, Actor.smokeActor.frameIndex));
	   // Steps the smoke animation once per drawn frame.
	   Actor.smokeActor.advanceFrame();
   }
   
   /**
    * Creates a fresh smoke actor on every call; onShow calls it, once a stage has loaded.
    */
   public void initSmoke() {
	   System.out.println("====== initsmoke ========");
       Actor.smokeActor = new Actor(canvas);
       // Kind 29 picks the smoke template from GameCanvas.animations.
       Actor.smokeActor.kind=29;
       Actor.smokeActor.template = GameCanvas.animations[Actor.smokeActor.kind];
   }
   
 public void drawEnemyBullets() {
       for (int i = 0; i < 20; i++) {
           int base = i << 2;
           
           // Active bullets hold 0 in the first int, so the frame limit comes from frameCounts[0]
           // and the sequence drawn is 0.
           if (enemyBullets[base] != 1) {
        	   Actor.enemyBulletActor.template.drawFrame(graphics,
        			   enemyBullets[base + 1] - TileMap.cameraX + TileMap.offsetX,
        			   enemyBullets[base + 2] - TileMap.cameraY,false,false,false,Actor.enemyBulletActor.template.frameAt(0, enemyBullets[base + 3]));
        	   
               // Hit testing runs once per drawn frame, so a bullet overlapping the hero costs 2
               // health on every frame it stays: 10 frames of overlap cost 20.
               checkHit(enemyBullets[base  + 1],enemyBullets[base + 2]);
    		   enemyBullets[base + 3]++;
               if (enemyBullets[base + 3] > Actor.enemyBulletActor.template.frameCounts[enemyBullets[base ]] - 1) {
            	   enemyBullets[base] = 1;
               }
           }
       }
   }
   
   /**
    * Takes the first free record and marks it active with 0; when all 20 are busy the bullet is
    * dropped.
    */
   public void addEnemyBullet(int x, int y) {
       for (int i = 0; i < 20; i++) {
           int base = i << 2;
           if (enemyBullets[base] == 1) {
        	   enemyBullets[base] = 0;
        	   
        	   enemyBullets[base + 1] = x;
        	   enemyBullets[base + 2] = y;
        	   enemyBullets[base + 3] = 0;
               break;
           }
       }
   }
   
   /**
    * Hits when the hero's point lies strictly inside a box from x-5 to x+10 and from y+10 to y+65:
    * a bullet at (100, 200) hits a hero at x 96 to 109 and y 211 to 264.
    */
   private void checkHit(int x, int y) {
	   int x0 = x-5;
	   int x1 = x0+15;
	   int y0 = y+10;
	   int y1 = y+65;
	   int hx = Actor.player.x;
	   int hy = Actor.player.y;
	   if(hx>x0&&hx<x1&&hy>y0&&hy<y1) {
		   Actor.player.changeHealth(-2);
	   }
   }
   
    // ---------------- Bomb/Explosion rendering ----------------
    // Plays explosion animation between two actors (A falls down, B at left/right)
    public void drawBombBlast() {
    	// While a blast runs, every frame clears all live shots and lets spawnDebris add
    	// explosions.
    	if(bombActive) {
    		for (int i = spriteCount - 1; i >= 0; i--) {
            	sprites[i].alive = false;
            	removeSprite(i);
            }
    		spawnDebris();
    	}
    	// Both blast actors exist only between dropBomb and the end of this animation.
    	if(Actor.bombActor==null) return;
    	if(Actor.bombActor2==null) return;
		// Upper blast (actorA) falls from the top
		explosionY+=explosionSpeed;
		explosionSpeed++;
		int bombOffsetX = 120;
		Actor.bombActor.template.drawFrame(graphics, bombOffsetX, explosionY, false, false, false, Actor.bombActor.template.frameAt(0, 0));
		// After reaching the bottom, switch to side animation
		if(explosionY > 320) {
			// Past the bottom, two copies of the side animation play at x 60 and 180, alternating
			// between two frames.
			Actor.bombActor2.template.drawFrame(graphics, bombOffsetX/2, 160, false, false, false, Actor.bombActor2.template.frameAt(0, explosionFrame%2));
			Actor.bombActor2.template.drawFrame(graphics, bombOffsetX+bombOffsetX/2, 160, false, false, false, Actor.bombActor2.template.frameAt(0, explosionFrame%2));
			// explosionFrame steps on even frame counts, so the side phase lasts about 12 frames
			// before the blast ends.
			if(frameCount%2==0)explosionFrame++;
			if(explosionFrame >5) {
				explosionFrame = 0;
				explosionY = 0;
				explosionSpeed = 5;
				Actor.bombActor2 = null;
				Actor.bombActor = null;
				// At the end, each GameCanvas sprite other than the hero loses 120 health, floored
				// at 0: 200 becomes 80 and 50 becomes 0.
				for(int i=0;i<GameCanvas.sprites.length;i++) {
					if(GameCanvas.sprites[i]!=Actor.player) {
						GameCanvas.sprites[i].health -= 120;
						if(GameCanvas.sprites[i].health<0)GameCanvas.sprites[i].health=0;
					}
				}
				// Clearing bombActive and bombTimer here is what lets the next dropBomb start a
				// blast.
				bombActive = false;
				bombTimer = 0;
				System.out.println("\u7206\u70b8\u7ed3\u675f");
			}
		}
    }
    
    public void dropBomb() {
    	if(bombActive) return;
    	// Spends a bomb only when none is active and no blast actors remain; kinds 23 and 27
    	// select the falling and side templates.
    	if (bombs > 0&&Actor.bombActor2==null&&Actor.bombActor==null) {
			// 使用一个炸弹
			bombActive = true;
			bombs--;
			// 创建炸弹Actor
			Actor.bombActor = new Actor(canvas); // 上方爆炸
			Actor.bombActor2 = new Actor(canvas); // 侧方爆炸
			Actor.bombActor.kind = 23; // 爆炸A
			Actor.bombActor2.kind = 27; // 爆炸B
			// 初始化动画
			Actor.bombActor.template = GameCanvas.animations[Actor.bombActor.kind];
			Actor.bombActor2.template = GameCanvas.animations[Actor.bombActor2.kind];
			 // 清除所有子弹
            for (int i = spriteCount - 1; i >= 0; i--) {
            	sprites[i].alive = false;
            	removeSprite(i);
            }

		} else {
			// 没有炸弹了或者炸弹正在中
			return;
		}
    }
    // ---------------- Debris activation ----------------
    // With a short delay after the bomb drops, spawn a few debris effects at random screen spots
    private void spawnDebris() {
    	// Counts blast frames and from the 15th adds five random explosions per frame;
    	// addExplosion drops them while all 20 records are busy.
    	bombTimer++;
        if (bombTimer < 15) return;
        for (int k = 0; k < 5; k++) {
            // Random points on the visible screen, turned into world coordinates by adding the
            // camera position.
            int xO = Util.randomInt(240);
            int yO = Util.randomInt(320);
            // Explosion types are drawn from 0..4. The value 6 is reserved to mark a free explosion
            // slot, so it must never be passed as a type.
            addExplosion(Util.randomInt(5), TileMap.cameraX + xO, TileMap.cameraY + yO);
        }
    }
    /**
     * Fires the next story message once the hero's Y coordinate drops below the next entry in
     * messageThresholds, and only in storyMode.
     * Because nextThreshold advances by one per call, at most one message can open per frame even
     * if the hero jumps past several thresholds. Once the index reaches the array length, this
     * method does nothing.
     */
    private void checkThreshold(int heroY) {
    	if (nextThreshold == messageThresholds.length) return;
    	if(!MainMenuScreen.storyMode) return;
        if (heroY < messageThresholds[nextThreshold]){
        	 // Text ids 36 onward line up with the threshold index, so the six thresholds use
        	 // texts 36 to 41.
        	 showMessage(GameCanvas.getText(36+nextThreshold), 0);
             nextThreshold++;
        }
    }
    
    /**
     * Writes stage and saveSlot as two big-endian ints through DataOutputStream and passes the
     * bytes to GameCanvas.writeRecord; a stage of 5 is first set to 0 in the shared field itself.
     * Only the first two entries of the saveFieldCount-sized array are used, and any exception,
     * including a saveFieldCount below 2, is swallowed.
     */
    public static void saveProgress(){
    	try {
    		if(stage==5) {
	    		stage=0;
	    	}
			int[] data = new int[MainMenuScreen.saveFieldCount];
		    data[0] = stage;
		    data[1] = saveSlot;
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 字节数组输出流
		    DataOutputStream dos = new DataOutputStream(baos); // 数据输出流
		    dos.writeInt(data[0]);
		    dos.writeInt(data[1]);
		    GameCanvas.writeRecord("hanma",baos.toByteArray());
		    dos = null;
			baos = null;
						
		}catch(Exception e) {
			
		}
    }
    
	/**
	 * Required by ResultListener and empty, so in the message dialog only the return value of
	 * requestPay moves play back to state 8.
	 */
	@Override
	public void onResult(boolean success) {
	}
}
