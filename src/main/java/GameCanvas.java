/*
 * Runs the game's frame loop on its own thread. Each 80 ms tick reconciles MIDI playback with the
 * engine's gameState, advances the GameEngine, drives the promotion carousel when that screen is
 * up, then repaints and sleeps for the rest of the tick. Key events are written into shared
 * GameEngine fields (keyCode, keyDown, heldKey and the jump flags), which the engine reads on its
 * next update. paint either hands off to the engine or draws the error, resume and ranking screens
 * itself. The public drawing helpers the engine calls back into use the Graphics saved by the
 * latest paint call. Ranking, score upload and community requests go through one lazily created
 * static NetService, and replies arrive in onNetworkResult.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable, GameCallback
{
    /**
     * Carousel state (selectedGame, carouselTimer, noticeX, images, labels) is updated by run and
     * read by drawPromoScreen. Its context field leads back to game, midlet, cellWidth and
     * lineHeight.
     */
    private UrlLauncher promo;
    /**
     * Read once in the constructor and returned unchanged by getChannelId.
     */
    private int channelId;
    
    
    /**
     * Width of one wide glyph. It serves as the fixed per-character width for all wrapping, banner
     * and scroll-end arithmetic, with 16 as the fallback when the font reports 0.
     */
    int cellWidth;
    /**
     * Font height plus 2 px of spacing. Talk text rows are this far apart, and lists and popups
     * use lineHeight + 2.
     */
    int lineHeight;
    /**
     * Rows per list page. scrollListDown and scrollListUp move scrollIndex by exactly this many
     * items.
     */
    private int pageSize = 10;
    /**
     * Row count of the last drawTextLines call. advanceText and rewindText page by charsPerLine *
     * lineLimit characters.
     */
    private int lineLimit;
    GameEngine game;
    GameMIDlet midlet;
    private Font font;
    /**
     * The frame loop checks this before each tick. Once it is true the loop ends and the midlet is
     * destroyed.
     */
    boolean stopped;
    /**
     * Taken at the start of each tick. The difference to frameEndTime decides how long the loop
     * sleeps.
     */
    private long frameStartTime;
    private long frameEndTime;
    /**
     * Set by drawTextLines from the margin. For example, x 9 with cellWidth 16 gives (240 - 18) /
     * 16 = 13 characters per row.
     */
    private int charsPerLine;
    private int textOffset;
    /**
     * Base y for text. drawTalkPanel fixes it at 275, while drawScrollingIntro lowers it by 2 per
     * call and relies on setTextY to reset it.
     */
    private int textY;
    /**
     * Index of the first visible list item. It is always a multiple of pageSize, because only
     * scrollListDown, scrollListUp and loadPromo change it.
     */
    private int scrollIndex;
    private int scrollEnd;
    /**
     * Character index where the current dialog page starts inside the current dialog string.
     */
    private int textCharPos;
    private int textLength;
    private Graphics graphics;
    /**
     * When non-null, paint draws only these lines, white on black, instead of the game.
     */
    private String[] errorLines = null;
    private String errorContext = "";
    private int errorCode = -1;
    /**
     * Counters shared with the engine. A private 70-slot array stands in until setEngineFlags
     * swaps in the engine's own. Indexes read here: 0 splash timer, 1 menu selection and stage, 32
     * intro frame, 41 talk panel step, 42 and 43 dialog group and string, 45 dialog and popup open
     * step.
     */
    private int[] engineFlags;
    private javax.microedition.media.Player midiPlayer;
    private javax.microedition.media.control.VolumeControl volumeControl;
    /**
     * Level handed to VolumeControl.setLevel, starting at 100. Zero makes run stop playback.
     */
    private int volume;
    /**
     * True only while run has started midiPlayer. hideNotify and the volume and state checks in
     * run clear it.
     */
    private boolean musicPlaying;
    private String endingText;
    private String introText;
    /**
     * Maps a scene number 1..7 (levelScenes value minus 1 as index) to the number in the MIDI
     * resource name, e.g. scene 3 gives "/3.mid".
     */
    private byte[] midiFileIds;
    /**
     * 0 lets run start or create music. hideNotify sets it to 1 after closing the player, which
     * blocks music until showNotify sets it back to 0.
     */
    private int musicState;
    private int flashCounter;
    /**
     * This and keyCodeStart are passed through to the NetService constructor.
     */
    private byte keyCodeOk;
    private byte keyCodeStart;
    /**
     * Paint calls left on the ranking loading screen before falling back to the title. It is reset
     * to 60 each time it runs out.
     */
    private byte loadingCountdown;
    /**
     * Page size and ranking type sent with every requestRanking call.
     */
    private byte rankPageSize;
    private byte rankType;
    /**
     * Static, so every canvas instance shares the one service that initNetService creates on first
     * use.
     */
    private static NetService netService;
    /**
     * Null until a ranking arrives through handleServiceAction or onNetworkResult. The ranking
     * screen in paint reads its length.
     */
    private RankEntry[] rankList;

    /**
     * Sets up fields, builds the engine and the promo helper, starts the frame thread and measures
     * the font. The thread starts only after game and promo exist, because run uses both on its
     * first tick.
     */
    public GameCanvas(GameMIDlet midlet)
    {
        engineFlags = new int[70];
        volume = 100;
        musicPlaying = false;
        new Random();
        endingText = "\u606D\u559C\u60A8\u6E38\u620F\u5DF2\u901A\u5173\uFF01\u518D\u6B21\u611F\u8C22\u60A8\u652F\u6301\u56FD\u4EA7\u6B63\u7248\u6E38\u620F\uFF01\u8BF7\u60A8\u7EE7\u7EED\u5173\u6CE8\u661F\u8FB0\u4E92\u52A8\u7684\u4F5C\u54C1\uFF01\u656C\u8BF7\u671F\u5F85\u300A\u8F69\u8F95\u795E\u52512\u300B\uFF01";
        introText = "\u6625\u79CB\u65F6\u4EE3\uFF0C\u8BF8\u4FAF\u4E89\u9738\uFF0C\u70FD\u70DF\u56DB\u8D77\uFF0C\u6218\u706B\u8FDE\u5929\uFF0C\u5468\u666F\u738B\u4E8C\u5341\u5E74\uFF08\u516C\u5143\u524D525\u5E74\uFF09\uFF0C\u5434\u4F10\u695A\uFF0C\u6218\u4E8E\u957F\u5CB8\uFF0C\u5434\u519B\u5927\u8D25\uFF0C\u88AB\u695A\u519B\u56F4\u56F0\u2026\u2026";
        new Random();
        midiFileIds = new byte[] {
            1, 2, 3, 4, 5, 6, 7
        };
        int[] sequence = {
            0, 1, 2, 1
        };
        musicState = 0;
        flashCounter = 0;
        keyCodeOk = 58;
        keyCodeStart = 97;
        loadingCountdown = 60;
        rankPageSize = 10;
        rankType = 4;
        rankList = null;
        // Full-screen mode gives the fixed 240x320 area that every coordinate in this class
        // assumes.
        super.setFullScreenMode(true);
        this.midlet = midlet;
        // The engine takes this canvas as its callback target and calls start() at the end of its
        // constructor.
        game = new GameEngine(this);
        promo = new UrlLauncher(this);
        channelId = DeviceInfo.getChannelId();
        (new Thread(this)).start();
        // Uses the HUD's font, so the text measured here and the text drawn by the HUD have the
        // same metrics.
        font = game.hud.style.font;
        // The width of one CJK glyph serves as the per-character cell. A font that reports 0 would
        // make charsPerLine divide by zero, so 16 is substituted.
        cellWidth = font.charWidth('\u6211');
        if(cellWidth == 0)
            cellWidth = 16;
        lineHeight = font.getHeight() + 2;
    }

    /**
     * Builds a looping MIDI player from a jar resource and applies the stored volume. It does not
     * call start: run starts the player on a later tick when musicState is 0 and the state is a
     * music state. Any exception is swallowed, so a failed createPlayer leaves midiPlayer as it
     * was and run tries again on the next tick.
     */
    private void playMidi(String midiFile)
    {
        try
        {
            midiPlayer = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream(midiFile), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            // A loop count of -1 makes the player repeat until it is stopped or closed.
            midiPlayer.setLoopCount(-1); // loop
            volumeControl = (javax.microedition.media.control.VolumeControl)midiPlayer.getControl("VolumeControl");
            // Applies the stored level to the newly obtained control, so a volume chosen while no
            // player existed still takes effect.
            setVolume(volume);
        }
        catch(Exception exception) { }
    }

    /**
     * Stores the level even when no player exists. playMidi applies it to the next player it
     * builds.
     */
    public final void setVolume(int volume)
    {
        this.volume = volume;
        if(volumeControl != null)
            volumeControl.setLevel(this.volume);
    }

    public final int getVolume()
    {
        return volume;
    }

    /**
     * stopMusic always leaves midiPlayer null, so the title track "/0.mid" is always reloaded from
     * scratch.
     */
    public final void playTitleMusic()
    {
        stopMusic();
        if(midiPlayer == null)
            playMidi("/0.mid");
    }

    public final void stopMusic()
    {
        if(midiPlayer != null)
        {
            midiPlayer.close();
            midiPlayer = null;
            volumeControl = null;
        }
    }

    /**
     * Closes any current player and loads the track for the current level. State 17 uses "/5.mid".
     * A boss stage below level 40, or level index 71, uses "/7.mid". Otherwise the scene table
     * chooses the track: for example levelScenes[level] = 2 loads "/2.mid".
     */
    public final void playStageMusic()
    {
        stopMusic();
        if(midiPlayer == null)
            if(game.gameState != 17)
            {
                // The alternate track replaces the stage track when bossStage is set and the stage
                // is below 40, and always for stage index 71.
                if(game.bossStage && game.level < 40 || game.level + 1 == 72)
                    playMidi("/7.mid");
                else
                    playMidi((new StringBuffer()).append("/").append(midiFileIds[game.levelScenes[game.level] - 1]).append(".mid").toString());
            } else
            {
                playMidi("/5.mid");
            }
    }

    /**
     * Runs when the canvas becomes visible again. Keys are re-enabled, and musicState 0 lets the
     * next tick recreate the music that hideNotify closed.
     */
    public final void showNotify()
    {
        game.keysEnabled = true;
        musicState = 0;
    }

    /**
     * Runs when the canvas is hidden, e.g. by an incoming call. The engine is suspended, and a
     * playing player is closed outright rather than paused. musicState 1 then blocks restarts
     * until showNotify.
     */
    public final void hideNotify()
    {
        game.suspendGame();
        try
        {
            if(this.musicPlaying)
            {
                this.musicPlaying = false;
                if(this.midiPlayer != null)
                {
                    this.stopMusic();
                    this.musicState = 1;
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Called by the engine as the last step of its constructor, once all its tables, images and
     * helpers are set.
     */
    public final void start()
    {
        // The frame thread is not started here: the engine constructor has not returned yet, so
        // game and promo are still null and run would fail on its first frame. The GameCanvas
        // constructor starts the thread as soon as both are set.
    }

    /**
     * The frame loop. Per tick it runs the music reconciliation, engine update, promo screen
     * logic, a synchronous repaint and pacing to 80 ms. Any exception that escapes ends the loop,
     * shows the error screen and destroys the midlet.
     */
    public final void run()
    {
        try
        {
            while(!stopped) 
            {
                frameStartTime = System.currentTimeMillis();
                try
                {
                    // Only the music states 3, 4, 5 and 13 keep music audible. Volume 0 stops the
                    // player but keeps it for a restart. Leaving the music states just mutes it
                    // through VolumeControl, so returning can restart it without reloading.
                    if(this.musicPlaying)
                    {
                        if(this.volume == 0)
                        {
                            this.musicPlaying = false;
                            if(this.midiPlayer != null)
                            {
                                this.midiPlayer.stop();
                                this.musicState = 0;
                            }
                        } else
                        if(this.game.gameState != 3 && this.game.gameState != 13 && this.game.gameState != 4 && this.game.gameState != 5 && this.volumeControl != null)
                        {
                            this.volumeControl.setLevel(0);
                            this.musicPlaying = false;
                            this.musicState = 0;
                        }
                    }
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
                // When allowed, an existing player is (re)started at the stored volume. If no
                // player exists in a music state, one is created: the title track in state 4,
                // otherwise the stage track. That player is then started on the next tick.
                if(musicState == 0)
                    try
                    {
                        if(this.game.gameState == 13 || this.game.gameState == 4 || this.game.gameState == 5 || this.game.gameState == 3)
                            if(this.midiPlayer != null)
                            {
                                if(!this.musicPlaying && this.volume > 0)
                                {
                                    if(this.volumeControl != null)
                                        this.volumeControl.setLevel(this.volume);
                                    this.midiPlayer.start();
                                    this.musicPlaying = true;
                                }
                            } else
                            if(this.game.gameState == 4)
                                this.playTitleMusic();
                            else
                                this.playStageMusic();
                    }
                    catch(Exception exception1){
                        exception1.printStackTrace();
                    }
                // The engine advances before the repaint, so each frame shows the state of this
                // tick.
                game.updateGame();
                // On the title screen titleBlinkFrame alternates 0 and 1 each tick, which
                // drawTitleScreen uses to pick the blink image. The carousel selection is also
                // held at 0, so the promo screen opens on its first item.
                if(promo.context.game.gameState == 4)
                {
                    promo.titleBlinkFrame++;
                    if(promo.titleBlinkFrame > 1)
                        promo.titleBlinkFrame = 0;
                    if(promo.selectedGame > 0)
                        promo.selectedGame = 0;
                } else
                if(promo.context.game.gameState == 46)
                {
                    // In promoOnExit mode (the title's exit entry 8, which picks promoIndex) the
                    // selection is pinned to promoIndex, and the movement keys below leave it
                    // unchanged.
                    if(promo.context.game.flags[1] == 8 && promo.context.game.promoOnExit)
                        promo.selectedGame = promo.context.game.promoIndex;
                    if(!promo.context.game.promoOnExit)
                    {
                        // The carousel auto-advances through items 0..2. The rows timer grows by 2 per
                        // frame and wraps after passing 110, which takes 56 frames, about 4.5 s at
                        // the 80 ms frame rate.
                        promo.carouselTimer += 2;
                        if(promo.carouselTimer > 110)
                        {
                            promo.carouselTimer = 0;
                            promo.selectedGame++;
                            if(promo.selectedGame > 2)
                                promo.selectedGame = 0;
                        }
                        // The notice moves 4 px left per tick and wraps to the right edge once
                        // fully off-screen. For example, 30 characters at 16 px reset once noticeX
                        // drops below -480.
                        promo.noticeX -= 4;
                        if(promo.noticeX < -promo.context.cellWidth * promo.noticeText.length())
                            promo.noticeX = 240;
                    }
                    // Keys -6, -5 and 5 open the link for the current selection and restart the
                    // carousel timer.
                    if(promo.context.game.keyCode == -6 || promo.context.game.keyCode == -5 || promo.context.game.keyCode == KEY_NUM5)
                    {
                        promo.openUrl(promo.selectedGame);
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == -7)
                    {
                        // Back returns one screen normally, but in promoOnExit mode it ends the
                        // application.
                        if(!promo.context.game.promoOnExit)
                            promo.context.game.loadTitleResources(1);
                        else
                            try
                            {
                                promo.context.midlet.destroy();
                            }
                            catch(Exception exception3) { }
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == KEY_NUM4 || promo.context.game.keyCode == -3)
                    {
                        if(!promo.context.game.promoOnExit)
                            promo.selectedGame--;
                        if(promo.selectedGame < 0)
                            promo.selectedGame = 2;
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == KEY_NUM6 || promo.context.game.keyCode == -4 || promo.context.game.keyCode == KEY_NUM0 || promo.context.game.keyCode == KEY_NUM7 || promo.context.game.keyCode == KEY_NUM8 || promo.context.game.keyCode == KEY_NUM9)
                    {
                        if(!promo.context.game.promoOnExit)
                            promo.selectedGame++;
                        if(promo.selectedGame > 2)
                            promo.selectedGame = 0;
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == KEY_NUM1)
                    {
                        if(!promo.context.game.promoOnExit)
                            promo.selectedGame = 0;
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == KEY_NUM2)
                    {
                        if(!promo.context.game.promoOnExit)
                            promo.selectedGame = 1;
                        promo.carouselTimer = 0;
                    } else
                    if(promo.context.game.keyCode == KEY_NUM3)
                    {
                        if(!promo.context.game.promoOnExit)
                            promo.selectedGame = 2;
                        promo.carouselTimer = 0;
                    }
                    // Clearing keyCode makes each press act once, even while the key stays held.
                    promo.context.game.keyCode = 0;
                } else
                if(promo.context.game.gameState == 2 && (promo.labels != null || promo.noticeText != null || promo.images != null || promo.titleBlinkFrames != null))
                {
                    promo.labels = null;
                    promo.noticeText = null;
                    promo.images = null;
                    promo.titleBlinkFrames = null;
                    System.gc();
                    Thread.yield();
                }
                System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so the measured frame time includes
                // drawing.
                repaint();
                System.currentTimeMillis();
                serviceRepaints();
                frameEndTime = System.currentTimeMillis();
                // Pads each tick to 80 ms. For example, 30 ms of work sleeps 50 ms. A tick longer
                // than 80 ms does not sleep at all.
                if(frameEndTime - frameStartTime < 80L)
                {
                    long sleepTime = 80L - (frameEndTime - frameStartTime);
                    Thread.sleep(sleepTime);
                }
            }
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
            // The error screen shows the exception, the game state, errorContext and errorCode,
            // one per 20 px row.
            errorLines = (new String[] {
                exception2.toString(), (new StringBuffer()).append("GS = ").append(game.gameState).toString(), errorContext, (new StringBuffer()).append("error = ").append(errorCode).toString()
            });
            repaint(0, 0, 240, 320);
            serviceRepaints();
        }
        // Reached both when stopped is set and after an error, so the midlet always closes when
        // the loop ends.
        midlet.destroyApp(true);
    }

    /**
     * In the ranking state (48) keys act at once: -6 opens the community, -7 returns to the title,
     * and 0 requests a fresh ranking. In any other state the key is stored in the engine for its
     * next update, if keys are enabled.
     */
    public final void keyPressed(int keyCode)
    {
        System.out.println((new StringBuffer()).append("gameState:").append(game.gameState).toString());
        if(game.gameState == 48)
        {
            switch(keyCode)
            {
            case -6: 
                this.initNetService();
                try
                {
                    netService.openCommunity(1, 10);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                break;

            case -7: 
                this.game.loadTitleResources(1);
                this.game.keyCode = 0;
                this.game.keyDown = false;
                break;

            case KEY_NUM0:
                // Unlike -6, this branch calls netService without initNetService first.
                netService.requestRanking(this.rankType, this.rankPageSize, 0);
                break;
            }
        } else
        {
            // Chord example in battle: with 4 held (keyCode 52) and 2 pressed, heldKey becomes 52
            // and keyCode becomes 50.
            int keyCode1 = keyCode;
            System.out.println((new StringBuffer()).append("fqqPointCount:").append(game.fqqPointCount).toString());
            if(game.keysEnabled)
            {
                // In battle (state 13) this records a chord. If a different key is pressed while
                // one is still held and no dialog is open, the held key becomes heldKey.
                if(game.gameState == 13 && !game.heldKeyActive && game.keyDown && keyCode1 != game.keyCode && !game.dialogOpen && game.keyCode != 0)
                {
                    game.heldKey = game.keyCode;
                    game.heldKeyActive = true;
                }
                // Outside battle, or with a dialog open, any chord is cleared, so heldKey only
                // survives in open battle play.
                if(game.gameState != 13 || game.dialogOpen)
                {
                    game.heldKey = 0;
                    game.heldKeyActive = false;
                }
                // The newest key always becomes keyCode. keyJustPressed stays true until any key
                // is released.
                game.keyCode = keyCode1;
                game.keyDown = true;
                game.keyJustPressed = true;
            }
        }
    }

    /**
     * Clears the engine's key state for the released key. Releasing the chord key clears only the
     * chord, and releasing the current key clears keyCode and keyDown. So releasing the held key
     * of a chord leaves the newer key active.
     */
    public final void keyReleased(int keyCode)
    {
        int keyCode1 = keyCode;
        if(game.keysEnabled)
        {
            game.keyJustPressed = false;
            if(keyCode1 == game.heldKey)
            {
                game.heldKeyActive = false;
                game.heldKey = 0;
            }
            if(keyCode1 == game.keyCode)
            {
                game.keyDown = false;
                game.keyCode = 0;
            }
            // While isAirborne (rising) and not yet doubleJumped (falling), releasing key code 49, 50, 51
            // or -1 sets jumpKeyReleased.
            if(game.isAirborne && !game.doubleJumped && (keyCode1 == KEY_NUM2 || keyCode1 == -1 || keyCode1 == KEY_NUM1 || keyCode1 == KEY_NUM3))
                game.jumpKeyReleased = true;
        }
    }

    /**
     * Draws wrapped text with a fixed glyph width. Mode 0 draws one page of up to lines rows
     * starting at textCharPos, 4 px above textY plus the row offset. It stops early at the end of
     * the text and restores textOffset, so only advanceText and rewindText move the page. Any
     * other mode draws the whole text from the start, at 320 + textY, for the scrolling intro.
     */
    private void drawTextLines(String text, int x, int scrollMode, int lines)
    {
        if(text == null)
            return;
        if(scrollMode == 0)
            graphics.setColor(0x290c4a);
        else
            graphics.setColor(0xbeeeee);
        charsPerLine = (240 - (x << 1)) / cellWidth;
        lineLimit = lines;
        textLength = text.length();
        int row;
        if(scrollMode == 0)
        {
            textOffset = textCharPos;
            for(row = 0; row < lineLimit; row++)
            {
                // The last row takes the leftover characters rather than a full row, so
                // drawSubstring never reads past the end.
                if(charsPerLine >= textLength - textOffset)
                    graphics.drawSubstring(text, textOffset, textLength - textOffset, x, (textY + row * lineHeight) - 4, 0);
                else
                    graphics.drawSubstring(text, textOffset, charsPerLine, x, (textY + row * lineHeight) - 4, 0);
                textOffset += charsPerLine;
                // Setting row to lineLimit ends the loop after the text runs out, before the page
                // is full.
                if(textOffset >= textLength && row < lineLimit)
                    row = lineLimit;
            }

            textOffset = textCharPos;
        } else
        {
            textOffset = 0;
            // The bound covers a partial last row. Example: 30 characters at 13 per row draw rows
            // of 13, 13 and 4, and then the offset of 39 forces the exit.
            for(row = 0; row <= text.length() / charsPerLine + 1; row++)
            {
                if(charsPerLine >= text.length() - textOffset)
                    graphics.drawSubstring(text, textOffset, text.length() - textOffset, x, 320 + textY + row * lineHeight, 0);
                else
                    graphics.drawSubstring(text, textOffset, charsPerLine, x, 320 + textY + row * lineHeight, 0);
                textOffset += charsPerLine;
                if(textOffset >= text.length())
                    row = text.length() / charsPerLine + 2;
            }

        }
    }

    /**
     * Scrolls message leftward 8 px per call across a black strip from y 265 to 290. It starts at
     * the right edge and restarts once the whole text has left the screen. For example, 10
     * characters at 16 px reset when bannerOffset drops below -400.
     */
    public final void drawScrollBanner(int conditionFlag, String message)
    {
        fillRect(0, 0, 265, 240, 25);
        graphics.setColor(12357718);
        game.bannerOffset -= 8;
        if(game.bannerOffset < -240 - message.length() * cellWidth)
            game.bannerOffset = 0;
        graphics.drawString(message, 240 + game.bannerOffset, 270, 0);
    }

    /**
     * Draws a growing confirmation box: style 0 is 142 px wide at x 49, and the other styles span
     * the full width. Its contents appear at open step 3. Dialog type 100 adds item name,
     * quantity, icon and price. The button labels depend on style and dialog type. The two
     * highlight lines are drawn last so they sit over the text.
     */
    public final void drawDialog(int boxStyle)
    {
        if(game.dialogOpen)
        {
            if(boxStyle == 0)
            {
                // engineFlags[45] is the open step of the dialog and grows its height by 16 px per
                // step. At step 3 the frame spans y 131 to 189 around y 160, and text is drawn
                // only at that step.
                drawRect(0, 49, 155 - (engineFlags[45] << 3), 142, 9 + (engineFlags[45] << 4) + 1);
                fillRect(0xe8ad65, 50, (160 - (engineFlags[45] << 3)) - 2, 141, 7 + (engineFlags[45] << 4));
                fillRect(0xe8cd79, 50, (160 - (engineFlags[45] << 3)) - 2, 2, (engineFlags[45] << 4) + 4);
                fillRect(0xe8cd79, 188, (160 - (engineFlags[45] << 3)) - 2, 2, (engineFlags[45] << 4) + 4);
            } else
            {
                drawRect(0, 0, 155 - (engineFlags[45] << 3), 240, 9 + (engineFlags[45] << 4) + 1);
                fillRect(0xe8ad65, 1, (160 - (engineFlags[45] << 3)) - 2, 239, 7 + (engineFlags[45] << 4));
                fillRect(0xe8cd79, 1, (160 - (engineFlags[45] << 3)) - 2, 2, (engineFlags[45] << 4) + 4);
                fillRect(0xe8cd79, 238, (160 - (engineFlags[45] << 3)) - 2, 2, (engineFlags[45] << 4) + 4);
            }
            if(engineFlags[45] == 3)
            {
                if(game.dialogType == 100)
                {
                    graphics.translate(-30, 0);
                    drawCenteredText(0x360524, game.levelName, 9, 8);
                    drawCenteredText(0x360524, Integer.toString(game.quantity), -15, 8);
                    drawImageAt(game.itemImages[13], 132, 164, 0, 0, 0);
                    drawImageRegion(game.itemImages[13], 132, 136, 0, 3, 0, 0);
                    graphics.translate(30, 0);
                    // Price example with a unit price of 50 and quantity 3: selling in state 30
                    // shows 3 * 50 / 10 = 15, priceMode 1 shows (3 * 50) << 1 = 300, and otherwise
                    // 150.
                    drawCenteredText(0x360524, "\u4EF7\u683C\uFF1A", -20, 8);
                    if(game.gameState == 30)
                        drawCenteredText(0x360524, Integer.toString(game.quantity * game.hud.prices[game.hud.sellItemId] / 10), -60, 8);
                    else
                    if(game.hud.priceMode == 1)
                        drawCenteredText(0x360524, Integer.toString((game.quantity * game.hud.prices[game.hud.buyItemId]) << 1), -60, 8);
                    else
                        drawCenteredText(0x360524, Integer.toString(game.quantity * game.hud.prices[game.hud.buyItemId]), -60, 8);
                } else
                {
                    drawCenteredText(0x360524, game.levelName, 0, 13);
                }
                if(boxStyle == 0)
                {
                    // drawCenteredText subtracts its offsets from (120, 168). So the offsets 50
                    // and -14 put this label at x 70, y 182, and -50 puts the next at x 170.
                    drawCenteredText(0x360524, "\u662F", 50, -14);
                    drawCenteredText(0x360524, "\u5426", -50, -14);
                } else
                if(boxStyle == 1)
                {
                    if(game.dialogType == 101)
                    {
                        drawText(0x360524, "\u786E\u5B9A", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0x360524, "\u53D6\u6D88", 235, 182, Graphics.BOTTOM | Graphics.RIGHT);
                    } else
                    if(game.dialogType == 102)
                    {
                        drawText(0x360524, "\u662F", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0x360524, "\u5426", 235, 182, Graphics.BOTTOM | Graphics.RIGHT);
                    } else
                    {
                        drawText(0x360524, "\u53D1\u9001", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
                        drawText(0x360524, "\u53D6\u6D88", 235, 182, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else
                {
                    drawText(0x360524, "\u662F", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(0x360524, "\u5426", 235, 182, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            if(boxStyle == 0)
            {
                fillRect(0xe8cd79, 50, (155 - (engineFlags[45] << 3)) + 1, 140, 2);
                fillRect(0xe8cd79, 50, (164 + (engineFlags[45] << 3)) - 2, 140, 1);
            } else
            {
                fillRect(0xe8cd79, 1, (155 - (engineFlags[45] << 3)) + 1, 238, 2);
                fillRect(0xe8cd79, 1, (164 + (engineFlags[45] << 3)) - 2, 238, 1);
            }
        }
    }

    // x and anchor are ignored: the outlined text is always centred around x 119
    private void drawOutlinedText(String text, int x, int y, int anchor)
    {
        // Eight dark copies at 1 px offsets around (119, y - 1), then the light copy on top, form
        // a 1 px outline.
        drawText(0x514d22, text, 118, y - 1, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 120, y, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 119, y, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 119, y - 2, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 118, y - 2, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 120, y - 2, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 118, y, Graphics.TOP | Graphics.HCENTER);
        drawText(0x514d22, text, 120, y - 1, Graphics.TOP | Graphics.HCENTER);
        drawText(0xfaffd6, text, 119, y - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a popup with a framed, filled box that grows with engineFlags[45] * openSpeed and is
     * full at a product of 6. Text appears from step 3, except in demo mode or with 7 rows, where
     * it waits for step 6. Demo mode adds a continue prompt under the lines and, when
     * achievementBounce is set, a bouncing image.
     */
    public final void drawPopupBox(String lines[], int boxRaiseY, int openSpeed)
    {
        if(game.popupVisible && !game.popupHidden || game.demoMode)
        {
            int popupRowCount = game.popupRows;
            graphics.translate(0, 15);
            // Box height is popupRowCount * (lineHeight + 2) + 8, scaled by engineFlags[45] *
            // openSpeed / 6, and the top moves up by half that, so the box grows from a fixed
            // middle row. The 15 px translate must be undone at the end.
            drawRect(0x72472d, 29, ((160 - boxRaiseY) - 5) - ((((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 12), 181, 3 + (((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 6);
            // Example: 3 rows with lineHeight 14 give a full height of 3 * 16 + 8 = 56. At step 3
            // with openSpeed 2 the fill is 56 px tall and its top is 28 px above the centre line.
            fillRect(0xcea56b, 30, ((160 - boxRaiseY) - 4) - ((((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 12), 179, 1 + (((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 6);
            fillRect(0xf2e696, 32, ((160 - boxRaiseY) - 2) - ((((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 12), 176, -2 + (((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 6);
            drawRect(0xffffff, 30, ((160 - boxRaiseY) - 4) - ((((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 12), 179, 1 + (((popupRowCount * (lineHeight + 2) + 8) * engineFlags[45]) * openSpeed) / 6);
            if(engineFlags[45] >= 3 && !game.demoMode && game.popupRows != 7 || engineFlags[45] >= 6)
            {
                // The first line sits 8 px below the full box top, and later lines start 4 px down
                // and are spaced lineHeight + 2. Positions use the full height, so text never
                // follows the animation.
                for(int y = 0; y < lines.length; y++)
                    if(y == 0)
                        drawOutlinedText(lines[y], 120, ((160 - boxRaiseY) - 5) - (popupRowCount * (lineHeight + 2) + 8) / 2 + 8, Graphics.TOP | Graphics.HCENTER);
                    else
                        drawOutlinedText(lines[y], 120, ((160 - boxRaiseY) - 5) - (popupRowCount * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * y, Graphics.TOP | Graphics.HCENTER);

                if(game.demoMode)
                {
                    drawOutlinedText("\u63090\u952E\u7EE7\u7EED", 120, ((160 - boxRaiseY) - 5) - (popupRowCount * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * lines.length, Graphics.TOP | Graphics.HCENTER);
                    // The vertical offset comes from waveOffsets at bounceIndex, so the engine
                    // animates the bounce by stepping bounceIndex.
                    if(game.achievementBounce)
                        drawImageAt(game.bonusFrames[34], 120, 60 + game.waveOffsets[game.bounceIndex], 0, 0, 0);
                }
            }
            graphics.translate(0, -15);
        }
    }

    /**
     * Moves forward one page of the current dialog string. Example: 13 characters times 2 rows is
     * a 26-character page, so a 60-character string shows pages at 0, 26 and 52. The next call
     * wraps to 0 and moves on to the next string.
     */
    public final void advanceText(int unused)
    {
        textCharPos += charsPerLine * lineLimit;
        if(textCharPos >= game.dialogTables[engineFlags[42]][engineFlags[43]].length())
        {
            textCharPos = 0;
            game.flags[43]++;
            // Past the last string of dialog group engineFlags[42], the index is clamped to that
            // last string and engineFlags[44] is set to 1.
            if(game.flags[43] >= game.dialogTables[engineFlags[42]].length)
            {
                game.flags[43] = game.dialogTables[engineFlags[42]].length - 1;
                game.flags[44] = 1;
            }
        }
    }

    /**
     * Moves back one page. Going back past the start of a string selects the previous string but
     * starts it at character 0, not at its last page. The string index is clamped at 0.
     */
    public final void rewindText(int unused)
    {
        textCharPos -= charsPerLine * lineLimit;
        if(textCharPos < 0)
        {
            textCharPos = 0;
            game.flags[43]--;
            if(game.flags[43] < 0)
                game.flags[43] = 0;
        }
    }

    /**
     * Draws the speech panel along the bottom edge, with its corner images and the speaker's head.
     * At full width (step 6) it shows up to two rows of the current dialog string and a blinking
     * arrow. textY is fixed to 275, so the rows fall at 271 and 271 + lineHeight.
     */
    public final void drawTalkPanel(int unused)
    {
        textY = 275;
        // engineFlags[41] opens the panel from the centre in 40 px steps. At 3 it spans x 60 to
        // 180, and at 6 it covers the full 240 px, when text is drawn.
        fillRect(0xf2e696, 120 - (engineFlags[41] * 240) / 12, 270, (engineFlags[41] * 240) / 6, 50);
        if(engineFlags[41] > 2)
        {
            drawImageAt(game.bonusFrames[24], 135 - (engineFlags[41] * 240) / 12, 266, 0, 0, 0);
            drawImageAt(game.bonusFrames[24], 105 + (engineFlags[41] * 240) / 12, 266, 24, 0, 0);
        }
        drawImageAt(game.bonusFrames[23], 120 - (engineFlags[41] * 240) / 12, 266, 0, 0, 0);
        drawImageRegion(game.bonusFrames[23], (104 + (engineFlags[41] * 240) / 12) + 1, 266, 0, 2, 0, 0);
        game.hud.drawSpeakerHead(266);
        if(engineFlags[41] == 6)
        {
            // An out-of-range group index falls back to group 0 instead of failing the array
            // access.
            if(null != game.dialogTables && engineFlags[42] >= game.dialogTables.length)
                engineFlags[42] = 0;
            if(null != game.dialogTables && null != game.dialogTables[engineFlags[42]] && null != game.dialogTables[engineFlags[42]][engineFlags[43]])
                drawTextLines(game.dialogTables[engineFlags[42]][engineFlags[43]], 9, 0, 2);
            // Four red lines of width 7, 5, 3 and 1 at y 315 to 318 form a small downward triangle
            // under the text.
            graphics.setColor(255, 0, 0);
            for(int x = 0; x < 4; x++)
            {
                graphics.drawLine(x + 120 - 3, 40 + textY + x, 123 - x, 40 + textY + x);
            }

            // The parity of flashCounter moves the image 1 px up on alternate frames.
            drawImageAt(game.uiImages[3], 120, 320 + (flashCounter++ % 2 != 0 ? 0 : -1), 33, 0, 0);
        }
    }

    /**
     * Saves the Graphics and sets the font before anything else, because every drawing helper the
     * engine calls during this paint uses them. The error screen takes priority. The battle,
     * resume and ranking screens are handled here, and every other state goes to game.render.
     */
    public final void paint(Graphics graphics)
    {
        this.graphics = graphics;
        this.graphics.setFont(font);
        if(errorLines != null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            for(int i = 0; i < errorLines.length; i++)
            {
                if(errorLines[i] != null)
                    graphics.drawString(errorLines[i], 0, i * 20, 0);
            }
            return;
        }
        if(game.gameState == 13)
        {
            System.currentTimeMillis();
            game.drawFrame();
            System.currentTimeMillis();
        } else
        if(game.gameState == 888)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString("\u63095\u952E\u7EE7\u7EED\u6E38\u620F", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        if(game.gameState == 48)
        {
            // Entries are listed 17 px apart from y 45 with rank, score and nickname columns. The
            // soft-key labels sit on the bottom edge for the keys handled in keyPressed.
            if(rankList.length > 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.drawString("\u79EF\u5206\u699C\u5355", 120, 5, Graphics.TOP | Graphics.HCENTER);
                int count = rankList.length;
                graphics.drawString("\u6392\u540D", 10, 25, 0);
                graphics.drawString("\u79EF\u5206", 50, 25, 0);
                graphics.drawString("QQ\u6635\u79F0", 100, 25, 0);
                for(int entry = 0; entry < count; entry++)
                {
                    graphics.drawString((new StringBuffer()).append("").append(entry + 1).toString(), 5, 45 + entry * 17, 0);
                    graphics.drawString((new StringBuffer()).append("").append(rankList[entry].score).toString(), 25, 45 + entry * 17, 0);
                    graphics.drawString(rankList[entry].nickname, 75, 45 + entry * 17, 0);
                }

                graphics.drawString("0\u952E\u5237\u65B0\u6392\u884C", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("QQ\u793E\u533A", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u8FD4\u56DE", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
            } else
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6570\u636E\u83B7\u53D6\u4E2D......", 120, 160, Graphics.TOP | Graphics.HCENTER);
                // The countdown runs once per paint. From 60 it needs 61 paints to go negative,
                // about 5 s at one paint per 80 ms tick, before returning to the title.
                loadingCountdown--;
                if(loadingCountdown < 0)
                {
                    game.loadTitleResources(1);
                    loadingCountdown = 60;
                }
            }
        } else
        {
            game.render(graphics);
        }
        if(game.gameState == 3 || game.gameState == 13)
            graphics.setColor(0xffffff);
    }

    /**
     * Null images are skipped without drawing, so callers may pass slots that are not loaded. The
     * offsets are simply added to x and y.
     */
    public final void drawImageAt(Image image, int x, int y, int anchor, int offsetX, int offsetY)
    {
        if(image != null)
            graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
    }

    /**
     * Draws the whole image with a Sprite-style transform, e.g. 2 for a horizontal mirror, at the
     * given anchor.
     */
    public final void drawImageRegion(Image image, int x, int y, int anchor, int transform, int offsetX, int offsetY)
    {
        if(image != null)
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + offsetX, y + offsetY, anchor);
    }

    /**
     * Draws a sub-rectangle of a sheet, always anchored top-left, for the animation parts that
     * loadFrame and setDrawTransform pick.
     */
    public final void drawImageClip(Image image, int clipX, int clipY, int clipW, int clipH, int x, int y, int unused, int transform, int offsetX, int offsetY)
    {
        if(image != null)
            graphics.drawRegion(image, clipX, clipY, clipW, clipH, transform, x + offsetX, y + offsetY, 0);
    }

    /**
     * Returns early when no paint has stored a Graphics yet. Anchor 3 is HCENTER|VCENTER and 33 is
     * HCENTER|BOTTOM.
     */
    public final void drawSplash()
    {
        if(graphics == null)
            return;
        fillScreen(0xffffff);
        // The splash shows while engineFlags[0] is below 10, then the logo.
        if(engineFlags[0] < 10)
        {
            fillScreen(0xff9200);
            drawImageAt(game.backgroundImage, 120, 160, 3, 0, 0);
        } else
        {
            fillScreen(0);
            drawImageAt(game.backImage, 120, 194, 33, 0, 0);
        }
    }

    public final void setTextY(int y)
    {
        textY = y;
    }

    /**
     * Draws the intro in three stages selected by introStage. Stages 0 and 1 draw frame
     * engineFlags[32] of animation 0 or 1. Each part row holds a rect id, x and y offsets from the
     * screen centre, and a transform. Any later stage draws the animation behind the main menu,
     * with petals over every stage.
     */
    public final void drawTitleScreen()
    {
        fillScreen(0);
        if(game.introStage == 0)
        {
            fillScreen(0);
            // introStage 0 plays animation 0, and its last two frames flash white on odd frame
            // numbers.
            for(int entry = 0; entry < game.fmParts[game.tileIndexTable[0][engineFlags[32]]].length; entry++)
            {
                game.loadFrame(game.frameRects, 0, game.fmParts[game.tileIndexTable[0][engineFlags[32]]][entry][0]);
                game.setDrawTransform(5, game.fmParts[game.tileIndexTable[0][engineFlags[32]]][entry][3], 1);
                drawImageClip(game.fmImages[game.clipSheet], game.clipX, game.clipY, game.clipW, game.clipH, 120 + game.fmParts[game.tileIndexTable[0][engineFlags[32]]][entry][1], 160 + game.fmParts[game.tileIndexTable[0][engineFlags[32]]][entry][2], 0, game.drawTransform, 0, 0);
            }

            if(engineFlags[32] >= game.tileIndexTable[0].length - 2 && engineFlags[32] % 2 != 0)
                fillScreen(0xffffff);
        } else
        if(game.introStage == 1)
        {
            fillScreen(0);
            for(int entry = 0; entry < game.fmParts[game.tileIndexTable[1][engineFlags[32]]].length; entry++)
            {
                game.loadFrame(game.frameRects, 0, game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][0]);
                game.setDrawTransform(5, game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][3], 1);
                drawImageClip(game.fmImages[game.clipSheet], game.clipX, game.clipY, game.clipW, game.clipH, 120 + game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][1], 160 + game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][2], 0, game.drawTransform, 0, 0);
            }

            game.drawTitlePetals();
        } else
        {
            fillScreen(0);
            for(int entry = 0; entry < game.fmParts[game.tileIndexTable[1][engineFlags[32]]].length; entry++)
            {
                game.loadFrame(game.frameRects, 0, game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][0]);
                game.setDrawTransform(5, game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][3], 1);
                drawImageClip(game.fmImages[game.clipSheet], game.clipX, game.clipY, game.clipW, game.clipH, 120 + game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][1], 160 + game.fmParts[game.tileIndexTable[1][engineFlags[32]]][entry][2], 0, game.drawTransform, 0, 0);
            }

            drawImageAt(game.fmImages[2], 15, 14, 0, 0, 0);
            // Six copies of the strip image, 64 px apart, cover the 320 px height down the left
            // edge.
            for(int row = 0; row < 6; row++)
                drawImageAt(game.fmImages[19], 0, row << 6, 0, 0, 0);

            // Nine menu rows sit 30 px apart. Row 4 is plain text with no image, so rows after it
            // use image indexes one lower. Unselected row 2 uses image 13 and selected uses 5.
            // Unselected row 6 uses 16 and selected uses 8.
            for(int item = 0; item < 9; item++)
                if(item == 4)
                {
                    if(engineFlags[1] == item)
                        drawText(0xff0000, "QQ\u6E38\u620F\u4E2D\u5FC3", 120, 36 + item * 30, Graphics.BOTTOM | Graphics.HCENTER);
                    else
                        drawText(0xb8b2b0, "QQ\u6E38\u620F\u4E2D\u5FC3", 120, 36 + item * 30, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                {
                    if(item > 4)
                    {
                        Image images[] = game.fmImages;
                        int imageIndex = engineFlags[1] != item ? item + 11 : item + 3;
                        drawImageAt(images[imageIndex - 1], 120, 24 + item * 30, 3, 0, 0);
                    } else
                    {
                        Image images[] = game.fmImages;
                        int imageIndex = engineFlags[1] != item ? item + 11 : item + 3;
                        drawImageAt(images[imageIndex], 120, 24 + item * 30, 3, 0, 0);
                    }
                }

            // This relies on promo.titleBlinkFrames being loaded by loadPromo, and titleBlinkFrame
            // is toggled 0/1 by the run loop in state 4.
            drawImageAt(promo.titleBlinkFrames[promo.titleBlinkFrame], 166, 302, 0, 0, 0);
        }
        // Drawn after the stage branch, so petals sit above the menu. Stage 1 draws them twice in
        // one frame.
        game.drawTitlePetals();
    }

    /**
     * Replaces the array reference, so later writes by the engine to its own array are seen
     * directly here.
     */
    public final void setEngineFlags(int flags[])
    {
        this.engineFlags = flags;
    }

    /**
     * The fixed 240x320 fill covers the whole screen in full-screen mode.
     */
    public final void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public final void fillRect(int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public final void drawStageNumber()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        // engineFlags[1] is zero-based, so index 0 is shown as stage 1.
        graphics.drawString((new StringBuffer()).append("\u5173\u5361").append(engineFlags[1] + 1).toString(), 120, 168, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void drawMusicPrompt()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u662F\u5426\u6253\u5F00\u97F3\u4E50", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("\u662F", 5, 316, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u5426", 235, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the ending (mode 1) or intro text as one tall column, starting 320 px below textY, and
     * raises it 2 px per call. Once the last row is above the screen, the ending starts the title
     * load and the intro clears script slot 0. Example: 100 characters at 13 per row with
     * lineHeight 16 finish below textY -448.
     */
    public final void drawScrollingIntro(int mode)
    {
        if(mode == 1)
            drawTextLines(endingText, 16, 1, 0);
        else
            drawTextLines(introText, 16, 1, 0);
        textY -= 2;
        if(mode == 1)
        {
            if(textY < -320 - ((endingText.length() / charsPerLine + 1) * lineHeight))
                game.beginTitleLoad(1, 2);
        } else
        if(textY < -320 - ((introText.length() / charsPerLine + 1) * lineHeight))
            game.scriptController.stateSlots[0] = 0;
    }

    /**
     * Moves down a page only when another page exists. With 25 items and page size 10, scrollIndex
     * goes 0, 10, 20 and stays at 20.
     */
    public final void scrollListDown(String items[])
    {
        if(items.length > pageSize)
        {
            if(scrollIndex + pageSize < items.length)
                scrollIndex += pageSize;
        }
    }

    /**
     * Moves up a page and clamps at 0, so the first page stays put.
     */
    public final void scrollListUp()
    {
        scrollIndex -= pageSize;
        if(scrollIndex < 0)
            scrollIndex = 0;
    }

    /**
     * Fills the promo texts and loads the 14-image set once. Those images stay until the state 2
     * cleanup in run frees them. From drawPromoScreen: 0 to 2 are item pictures, 3 to 5 icons, 6
     * to 8 highlighted icons, 9 and 10 arrows, 11 the bar frame, and 12 and 13 the title blink
     * frames. A load failure is only logged.
     */
    public final void loadPromo()
    {
        try
        {
            promo.labels = (new String[][] {
                {
                    "\u53CD\u6050\u7279\u8B663", "\u770B\u5C3D\u8B66\u532A\u6069\u6028", "\u6FC0\u4EAB\u706B\u7206\u67AA\u6218", "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)"
                }, {
                    "\u6C34\u6D52\u65E0\u53CC3", "\u795E\u5175\u8C31\uFF0C\u6C5F\u6E56\u60C5!", "\u5C3D\u5728\u6C34\u6D52\u65E0\u53CC!", "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)"
                }, {
                    "\u4E0A\u767E\u79CD\u5BA0\u7269\u7684\u641C\u96C6\u4E4B\u65C5\uFF01", "\u5E05\u54E5\u4E0E\u7F8E\u5973\u7684\u7CBE\u5F69\u9082\u9005\uFF01", "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)"
                }
            });
            // The bar under the picture draws one icon per promoted game; nothing else sets
            // the count, so it follows the three descriptions above.
            promo.gameCount = promo.labels.length;
            promo.noticeText = "\u6E29\u99A8\u63D0\u793A\uFF1A\u514D\u8D39\u4E0B\u8F7D\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\uFF0C\u6E38\u620F\u8FC7\u7A0B\u4E2D\u4F1A\u6536\u53D6\u90E8\u5206\u529F\u80FD\u8D39\uFF0C\u5177\u4F53\u8D44\u8D39\u6E38\u620F\u4E2D\u4F1A\u63D0\u793A\u786E\u8BA4\uFF01";
            if(promo.images == null)
            {
                promo.images = new Image[14];
                ImageLoader.loadImageSet(0, promo.images.length, promo.images, "/tuijian");
            }
            if(promo.titleBlinkFrames == null)
            {
                promo.titleBlinkFrames = new Image[2];
                // The blink frames are taken from the shared array, not loaded separately.
                for(int i = 0; i < promo.titleBlinkFrames.length; i++)
                    promo.titleBlinkFrames[i] = promo.images[i + 12];

            }
        }
        catch(Exception e)
        {
            System.out.println("\u52A0\u8F7D\u9519\u8BEF\uFF1A" + "tuijian");
        }
        // Reset so a list shown next starts from its first page.
        scrollIndex = 0;
    }

    /**
     * Draws the visible page of items in rows lineHeight + 2 apart from y 40. Red arrows show that
     * more items lie below or above. In state 6 the two heading strings are centred and everything
     * else is left-aligned at x 30.
     */
    public final void drawList(String items[])
    {
        graphics.setColor(0x5a1217);
        // The last page is cut at the end of the list. With 25 items and scrollIndex 20, scrollEnd
        // becomes 24 rather than 29.
        if(scrollIndex + pageSize > items.length - 1)
            scrollEnd = items.length - 1;
        else
            scrollEnd = (scrollIndex + pageSize) - 1;
        for(int k = scrollIndex; k <= scrollEnd; k++)
            if(game.gameState == 6 && (items[k].equals("\u5267\u60C5\u6982\u8FF0") || items[k].equals("\u64CD\u4F5C\u8BF4\u660E")))
                graphics.drawString(items[k], 120, 40 + (k - scrollIndex) * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
            else
                graphics.drawString(items[k], 30, 40 + (k - scrollIndex) * (lineHeight + 2), 0);

        if(scrollEnd < items.length - 1)
        {
            graphics.setColor(255, 0, 0);
            for(int k = 0; k < 6; k++)
                graphics.drawLine((k + 120) - 5, k + 287, 125 - k, k + 287);

        }
        if(scrollIndex > 0)
        {
            graphics.setColor(255, 0, 0);
            for(int k = 5; k >= 0; k--)
                graphics.drawLine((k + 120) - 5, 40 - k, 125 - k, 40 - k);

        }
    }

    public final void drawPauseScreen()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505C", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("\u8FD4\u56DE", 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Always draws in 0x360524. Positive offsets move the text left and up from the anchor point
     * (120, 168), bottom-centred.
     */
    private void drawCenteredText(int unused, String text, int offsetX, int offsetY)
    {
        graphics.setColor(0x360524);
        graphics.drawString(text, 120 - offsetX, 168 - offsetY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void drawText(int color, String text, int x, int y, int anchor)
    {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Shifts the Graphics origin cumulatively, so each call must be matched by an opposite one
     * within the same paint.
     */
    public final void translateY(int unused, int y)
    {
        graphics.translate(0, y);
    }

    /**
     * Draws the carousel screen: the current picture centred at y 40, its text lines below it, and
     * soft-key labels on the bottom row. The right label changes with promoOnExit. Outside
     * promoOnExit mode it adds the animated side arrows, the icon bar with its highlight, the
     * timer bar and the scrolling notice.
     */
    public final void drawPromoScreen()
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        int w = promo.images[promo.selectedGame].getWidth();
        int h = promo.images[promo.selectedGame].getHeight();
        // The shift binds looser than the minus, so this is (240 - w) / 2. A 200 px picture lands
        // at x 20.
        graphics.drawImage(promo.images[promo.selectedGame], 240 - w >> 1, 40, 0);
        for(int n = 0; n < promo.labels[promo.selectedGame].length; n++)
            graphics.drawString(promo.labels[promo.selectedGame][n], 120, 40 + h + 8 + promo.context.lineHeight * n, Graphics.TOP | Graphics.HCENTER);

        graphics.drawString("\u514D\u8D39\u4E0B\u8F7D", 0, 320 - promo.context.lineHeight, 0);
        if(!promo.context.game.promoOnExit)
            graphics.drawString("\u8FD4\u56DE", 240 - 2 * promo.context.cellWidth, 320 - promo.context.lineHeight, 0);
        else
            graphics.drawString("\u9000\u51FA", 240 - 2 * promo.context.cellWidth, 320 - promo.context.lineHeight, 0);
        if(!promo.context.game.promoOnExit)
        {
            // Icons are 49 px apart, starting where the bar frame, image 11, is centred.
            int iconBarX = 240 - promo.images[11].getWidth() >> 1;
            // The rows timer grows by 2 per frame, so the side arrows shift 4 px only on every fourth
            // frame.
            if(promo.carouselTimer % 8 == 0)
            {
                graphics.drawImage(promo.images[10], 200, 249, 0);
                graphics.drawImage(promo.images[9], 17, 249, 0);
            } else
            {
                graphics.drawImage(promo.images[10], 196, 249, 0);
                graphics.drawImage(promo.images[9], 21, 249, 0);
            }
            for(int i = 0; i < promo.gameCount; i++)
                graphics.drawImage(promo.images[i + 3], iconBarX + i * 49, 249, 0);

            graphics.drawImage(promo.images[promo.selectedGame + 6], iconBarX + promo.selectedGame * 49, 249, 0);
            graphics.setColor(0xdf0024);
            // The red progress bar is rows pixels wide, 0 to 110, under the frame image.
            graphics.fillRect(iconBarX, 278, promo.carouselTimer, 8);
            graphics.drawImage(promo.images[11], iconBarX, 278, 0);
            graphics.setColor(0xdf0024);
            graphics.drawString(promo.noticeText, promo.noticeX, 4, 0);
        }
    }

    /**
     * Asks the platform to open the URL in the GameCenterUrl application property. Failures are
     * only printed.
     */
    public final void openGameCenter(int unused)
    {
        try
        {
            midlet.platformRequest(midlet.getAppProperty("GameCenterUrl"));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Creates the shared service once for a 240x320 screen, passing -6 and -7 as its soft keys.
     * Later calls reuse it.
     */
    private void initNetService()
    {
        if(netService == null)
            netService = new NetService(midlet, Display.getDisplay(midlet), this, this, 240, 320, -6, -7, keyCodeStart, keyCodeOk, "");
    }

    /**
     * Handles replies to two commands. Command 3 (score upload) shows the reply message in state
     * 47, on page 1 for success and page 2 for status -1. Command 9 (ranking) stores the list on
     * success and returns to the title on status -1. Other statuses are ignored.
     */
    public final void onNetworkResult(int command, NetResponse response)
    {
        int status = response.getStatus();
        // The record is created on first use, because a reply can arrive before the HUD has one.
        if(game.hud.highScoreRecord == null)
            game.hud.highScoreRecord = new HighScoreRecord(game);
        if(status == 0)
        {
            String message = response.getMessage();
            if(command == 3)
            {
                game.hud.highScoreRecord.statusLines[0] = message;
                game.gameState = 47;
                game.hud.highScoreRecord.page = 1;
            } else
            if(command == 9)
                rankList = netService.getRankList();
        } else
        if(status == -1)
            if(command == 3)
            {
                game.hud.highScoreRecord.statusLines[0] = response.getMessage();
                game.gameState = 47;
                game.hud.highScoreRecord.page = 2;
            } else
            if(command == 9)
                game.loadTitleResources(1);
    }

    /**
     * Entry point for the three online actions: 0 opens the community, 1 uploads bestScore, 2
     * fetches a ranking. Every branch makes sure the shared service exists first.
     */
    public final void handleServiceAction(int command)
    {
        if(command == 0)
        {
            initNetService();
            try
            {
                netService.openCommunity(1, 10);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } else
        if(command == 1)
        {
            initNetService();
            try
            {
                netService.submitScore(game.bestScore, "0", 0, 0, "0", "0", "0");
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        } else
        if(command == 2)
        {
            initNetService();
            // Any list the service already holds is shown right away. A successful command 9 reply
            // then replaces it through onNetworkResult.
            rankList = netService.getRankList();
            netService.requestRanking(rankType, rankPageSize, 0);
        }
    }

    public final String buildDeviceInfo()
    {
        String info;
        
        // Joins a fixed prefix and the platform, profile, configuration, locale and encoding
        // values, separated by single spaces.
        info = (new StringBuffer()).append(" 58 097 Z600 ").append(DeviceInfo.getPlatform()).append(" ").append(DeviceInfo.getProfiles()).append(" ").append(DeviceInfo.getConfiguration()).append(" ").append(DeviceInfo.getLocale()).append(" ").append(DeviceInfo.getEncoding()).toString();
        return info;
    }

    public final String[] fetchNames(int index)
    {
        String names[];
        
        // Lines for the given index come from the promo helper's config, with 0 passed as the
        // second argument.
        names = promo.config.getLines(index, 0);
        return names;
    }

    public final String[] fetchStringTable(int index)
    {
        String table[];
        
        table = DeviceInfo.loadStrings(index);
        return table;
    }

    public final int getChannelId()
    {
    	return channelId;
    }

	

}
