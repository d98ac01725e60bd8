/**
 * Plays scripted scenes one tick at a time on top of a shared game engine. enterStage zeroes
 * stateSlots, marks the engine as scripted, places the player and camera, primes actors for the
 * chosen stage and records the actors to drive in mainIndex and partnerIndex. Each run method is
 * written for repeated calls: it switches on stateSlots[0] as the current step. Most steps wait
 * for the open dialogue to close, or for GameEngine.tickCounter on stateSlots index 1 to report
 * true, before they act and move the step on. A script finishes in one of three ways: it calls
 * startSceneExit, it sets gameState 13 and clears scriptedStage and flags[51], or it switches
 * level with gameState 2.
 */
public final class ScriptController {

    /**
     * The engine that every method reads and writes. It is set only in the constructor, so it must
     * be non-null before any other method here runs.
     */
    GameEngine game;
    /**
     * mainIndex and partnerIndex are indexes into enemyActors or npcActors, filled by the search
     * in enterStage for the stage. enterStage never resets them, so a stage whose search finds no
     * match keeps the index from the stage before, or 0 on first use.
     */
    int stage, mainIndex, partnerIndex;
    /**
     * enterStage sets it back to 0. The frame-walk steps of runIntroPhase and runDialoguePhase
     * raise it on every tick of the walk and drop it when the walk ends.
     */
    int screenFlash;    // 1 while a frame animation loop runs
    /**
     * stateSlots[0] is the current step of the running script. stateSlots[1] is the counter handed
     * to tickCounter, and some steps also count it by hand. stateSlots[2] is the arc counter of
     * the jumps in runStage4 and runStage7. enterStage zeroes all four.
     */
    public int[] stateSlots = new int[4];
    /**
     * Written with 1 when runBossPhase moves to level 45, and with 2 when runStage10 calls
     * startSceneExit.
     */
    int scene46Entry;
    int sceneStep;
    /**
     * Set to 1 at the end of step 36 of runIntroPhase, when the boss fight takes over. Nothing in
     * this class sets it back to 0.
     */
    int introFinished = 0;
    int spellTutorial = 0;
    int tutorialHint = 0;

    public ScriptController(GameEngine engine) {
        game = engine;
    }

    /**
     * The common part sets gameState 3, scriptedStage and flags[51], and clears attackStep,
     * screenFlash, flags[48] and flags[39]. The branch for the stage number then places the player
     * and camera and primes actors, most often with state 1000, which the run methods also force
     * while a script plays. A stage number with no branch, such as 9, keeps only the common setup.
     */
    public final void enterStage(int stage) {
        game.gameState = 3;
        this.stage = stage;
        game.scriptedStage = true;
        game.flags[51] = 1;
        game.attackStep = 0;
        screenFlash = 0;
        game.flags[48] = 0;
        game.flags[39] = 0;
        // Zeroing every slot means the next run method starts at step 0 with an empty wait counter
        // and an empty arc counter. Stage 0 then overrides the step.
        for (int i = 0; i < stateSlots.length; i++) {
            stateSlots[i] = 0;
        }
        // Stage 0 starts its script at step 100 instead of 0, with the player at x 148*tileSize
        // and y 14*tileSize facing 0.
        if (stage == 0) {
            this.stage = 0;
            stateSlots[0] = 100;
            game.player.posY = 14 * game.tileSize;
            game.player.posX = 148 * game.tileSize;
            // With the 320-wide view that every right-edge test here assumes, this puts the camera
            // against the map's right end. For example, mapWidth 150 and tileSize 16 give 2400 -
            // 320 = 2080.
            game.cameraX = game.mapWidth * game.tileSize - 320;
            game.player.facing = 0;
            game.canvas.setTextY(-28);
            return;
        }
        if (stage == 2) {
            // The hero starts 7*tileSize past the right edge of the current view.
            game.player.posX = game.cameraX + 320 + 7 * game.tileSize;
            game.player.posY = 17 * game.tileSize;
            game.player.facing = 0;
            // Each type 19 actor is made unhittable and faces 1, and the last one found becomes
            // mainIndex. Every other actor gets 500 health, attack strength 1 and a y 12 above
            // cameraY. A type 25 actor becomes partnerIndex and keeps its facing, while the rest
            // face 1. The loop ends by putting every actor in state 1000.
            for (int i = 0; i < game.enemyActors.length; i++) {
                if (game.enemyActors[i].type == 19) {
                    game.enemyActors[i].hittable = false;
                    if (game.enemyActors[i].type == 19) {
                        mainIndex = i;
                        game.enemyActors[i].facing = 1;
                    }
                } else {
                    if (game.enemyActors[i].type == 25) {
                        partnerIndex = i;
                    } else {
                        game.enemyActors[i].facing = 1;
                    }
                    // For type 11 the facing depends on the index: 0, 1, 4, 8, 9 and 10 face 1,
                    // and 5, 6, 7, 11, 12 and 13 face 0. Any other index keeps the 1 set just
                    // above, so an actor at index 6 ends facing 0 and one at index 2 ends facing
                    // 1.
                    if (game.enemyActors[i].type == 11) {
                        if (i == 0 || i == 1 || i == 4 || i == 8
                                || i == 9 || i == 10) {
                            game.enemyActors[i].facing = 1;
                        } else if (i == 5 || i == 6 || i == 7 || i == 11
                                || i == 12 || i == 13) {
                            game.enemyActors[i].facing = 0;
                        }
                    }
                    game.enemyActors[i].health = 500;
                    game.enemyActors[i].attackStrength = 1;
                    game.enemyActors[i].posY = game.cameraY - 12;
                }
                game.enemyActors[i].state = 1000;
            }
            return;
        }
        if (stage == 1) {
            game.player.posX = 40 * game.tileSize;
            game.player.posY = 17 * game.tileSize;
            game.cameraX = game.mapWidth * game.tileSize - 320;
            game.player.facing = 0;
            // Every actor that is not type 4 becomes unhittable with 10000 health, and the last
            // type 19 among them becomes mainIndex. Type 4 actors get 1 health and face 1. All
            // actors end in state 1000.
            for (int i = 0; i < game.enemyActors.length; i++) {
                if (game.enemyActors[i].type != 4) {
                    game.enemyActors[i].hittable = false;
                    game.enemyActors[i].health = 10000;
                    if (game.enemyActors[i].type == 19) {
                        mainIndex = i;
                    }
                } else {
                    game.enemyActors[i].health = 1;
                    game.enemyActors[i].facing = 1;
                }
                game.enemyActors[i].state = 1000;
            }
            return;
        }
        if (stage == 3) {
            // Actor 0 and npc 0 are both moved to y 10000, and actor 0 is given action 5. The
            // player starts at x -64 and y 17*tileSize. At least one enemy actor and one npc actor
            // must exist.
            game.enemyActors[0].state = 1000;
            game.enemyActors[0].posY = 10000;
            game.npcActors[0].posY = 10000;
            game.player.posX = -64;
            game.player.posY = 17 * game.tileSize;
            game.enemyActors[0].action = 5;
            return;
        }
        if (stage == 4) {
            // Stage 4 drives the first two enemy actors, so enemyActors needs at least two
            // entries. Both get state 1000, 10000 health and attack strength 10, and only actor 0
            // is turned to face 1.
            game.enemyActors[0].facing = 1;
            game.enemyActors[0].state = 1000;
            game.enemyActors[1].state = 1000;
            game.enemyActors[0].health = 10000;
            game.enemyActors[1].health = 10000;
            game.enemyActors[0].attackStrength = 10;
            game.enemyActors[1].attackStrength = 10;
            game.player.posX = -64;
            game.player.posY = 16 * game.tileSize;
            return;
        }
        if (stage == 5) {
            game.enemyActors[0].facing = 1;
            game.enemyActors[0].state = 1000;
            // npc 0 starts in action 6 and enemy 0 faces 1 in state 1000, while the player starts
            // at x -48.
            game.npcActors[0].action = 6;
            game.player.posX = -48;
            game.player.posY = 16 * game.tileSize;
            return;
        }
        if (stage == 6) {
            game.player.posX = -60;
            game.player.posY = 16 * game.tileSize;
            return;
        }
        if (stage == 7) {
            // runStage7 walks the player until x drops below 12*tileSize. With tileSize 16 that
            // mark is 192, so this start at 352 lies to the right of it.
            game.player.posX = 352;
            game.player.facing = 0;
            game.player.posY = 16 * game.tileSize;
            return;
        }
        if (stage == 8) {
            game.player.posX = -60;
            game.player.posY = 16 * game.tileSize;
            // Only at level 76, where level + 1 is 77, are enemy actors 0 and 1 set to state 11
            // and made inactive. The type 25 one becomes mainIndex and the other becomes
            // partnerIndex. If both are type 25, partnerIndex keeps its earlier value, and if
            // neither is, mainIndex does. At other levels only the player is placed.
            if (game.level + 1 == 77) {
                for (int i = 0; i < 2; i++) {
                    game.enemyActors[i].state = 11;
                    game.enemyActors[i].active = 0;
                    if (game.enemyActors[i].type == 25) {
                        mainIndex = i;
                    } else {
                        partnerIndex = i;
                    }
                }
                return;
            }
        } else {
            if (stage == 10) {
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].state = 1000;
                    // The two lead actors are found by aiVars[0] values 101 and 102. If either is
                    // missing, the index keeps its earlier value.
                    if (game.enemyActors[i].aiVars[0] == 101) {
                        mainIndex = i;
                    } else if (game.enemyActors[i].aiVars[0] == 102) {
                        partnerIndex = i;
                    }
                }
                // cameraX is set to 0, so the main actor starts 32 left of the view at x -32 and
                // the partner starts 16 past its right edge at x 336. The player stands at
                // 10*tileSize.
                game.cameraX = 0 * game.tileSize;
                game.enemyActors[mainIndex].posX = game.cameraX - 32;
                game.enemyActors[partnerIndex].posX = game.cameraX + 320 + 16;
                game.player.posX = 10 * game.tileSize;
                game.player.posY = 17 * game.tileSize;
                return;
            }
            if (stage == 11) {
                game.player.posX = 32 * game.tileSize;
                game.player.posY = 16 * game.tileSize;
                game.player.facing = 1;
                // The camera is centred on the player by subtracting half of the 320 view. With
                // tileSize 16 the player is at 512 and cameraX is 352.
                game.cameraX = game.player.posX - 160;
                for (int i = 0; i < game.npcActors.length; i++) {
                    // Every npc whose aiVars[0] is 5 is activated, and the last one becomes
                    // mainIndex. If there is none, mainIndex keeps its earlier value.
                    if (game.npcActors[i].aiVars[0] == 5) {
                        game.npcActors[i].active = 1;
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 12) {
                game.player.posX = -60;
                game.player.posY = 16 * game.tileSize;
                for (int i = 0; i < game.npcActors.length; i++) {
                    // mainIndex becomes the last npc of type 33. If there is none, it keeps its
                    // earlier value.
                    if (game.npcActors[i].type == 33) {
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 13) {
                // The player starts 8 short of 4*tileSize with action 0 and facing 1, and the
                // camera starts one tile in.
                game.player.posX = 4 * game.tileSize - 8;
                game.player.posY = 17 * game.tileSize;
                game.player.facing = 1;
                game.player.action = 0;
                game.cameraX = 1 * game.tileSize;
                return;
            }
            if (stage == 14) {
                game.player.posX = 5 * game.tileSize;
                game.player.posY = 16 * game.tileSize;
                game.player.facing = 1;
                return;
            }
            if (stage == 15) {
                // Every type 22 actor is hidden at y 10000 and made inactive, and the last one
                // becomes mainIndex. Every other actor becomes partnerIndex in turn, so
                // partnerIndex ends as the highest index that is not type 22. All actors get state
                // 1000.
                for (int i = 0; i < game.enemyActors.length; i++) {
                    if (game.enemyActors[i].type == 22) {
                        mainIndex = i;
                        game.enemyActors[i].state = 1000;
                        game.enemyActors[i].posY = 10000;
                        game.enemyActors[i].active = 0;
                    } else {
                        partnerIndex = i;
                        game.enemyActors[i].state = 1000;
                    }
                }
                game.player.posX = 3 * game.tileSize;
                game.player.posY = 17 * game.tileSize;
                game.cameraX = 1 * game.tileSize;
                return;
            }
            if (stage == 16) {
                game.player.posX = 4 * game.tileSize;
                game.player.posY = 17 * game.tileSize;
                // Every enemy actor is made unhittable and held in state 1000 for this stage.
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].hittable = false;
                    game.enemyActors[i].state = 1000;
                }
                for (int i = 0; i < game.npcActors.length; i++) {
                    // mainIndex becomes the last npc whose aiVars[0] is not 5.
                    if (game.npcActors[i].aiVars[0] != 5) {
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 17) {
                // The player starts at y 14*tileSize. The last npc of type 34 is made inactive and
                // becomes mainIndex.
                game.player.posX = 2 * game.tileSize;
                game.player.posY = 14 * game.tileSize;
                for (int i = 0; i < game.npcActors.length; i++) {
                    if (game.npcActors[i].type == 34) {
                        game.npcActors[i].active = 0;
                        mainIndex = i;
                    }
                }
            }
        }
    }

    /**
     * index must be a valid enemyActors index, and that actor's type + 2 must be a valid index
     * into both spriteHeights and spriteWidths.
     */
    public final void placeActor(int index) {
        // updateDrawAnchor runs first; it sets aiVars[7], [11] and a hit anchor in aiVars[8] and [9],
        // and the two lines below then replace that anchor with the sprite's centre.
        game.enemyActors[index].updateDrawAnchor(index);
        // Stores the sprite's centre, based on the frame tables indexed by type + 2. aiVars[8] is y
        // minus half the frame height and aiVars[9] is x plus half the frame width. For example,
        // with a height of 24 and a width of 16 at (100, 50), aiVars[8] is 38 and aiVars[9] is 108.
        game.enemyActors[index].aiVars[8] = game.enemyActors[index].posY - game.spriteHeights[game.enemyActors[index].type + 2] / 2;
        // Integer division drops the remainder, so an odd width of 15 adds 7.
        game.enemyActors[index].aiVars[9] = game.enemyActors[index].posX + game.spriteWidths[game.enemyActors[index].type + 2] / 2;
    }

    /**
     * Hands control to the engine's pending-script path. flags[33] carries exitTimer, and
     * stateSlots[0] is the step to resume at.
     */
    public final void startSceneExit(int resumeStep, int exitTimer) {
        // Every caller passes a resume step one past its own, so no script calls this twice. In
        // most scripts the resume step is absent or an empty case, while step 5 of runStage10
        // keeps the actors walking. runIntroPhase passes an exitTimer of 30, and every other
        // caller passes 50.
        game.blinkScreen = true;
        game.bossStage = true;
        game.flags[33] = exitTimer;
        stateSlots[0] = resumeStep;
        // Saves the map place shown now, so it can be restored after the scene exit.
        game.hud.savedPlace = game.hud.mapPlace;
    }

    /**
     * Each call sets action 7 on the enemy at mainIndex. The retreat moves only once that actor's
     * frameIndex is 4 or more; from then on, each call steps the actor 10 left and scrolls the
     * camera left by amount.
     */
    public final void runRetreat(int nextStep, int amount) {
        game.enemyActors[mainIndex].action = 7;
        if (game.enemyActors[mainIndex].frameIndex >= 4) {
            game.enemyActors[mainIndex].posX -= 10;
            game.cameraX -= amount;
            // The wait counter is stateSlots[1]. The retreat ends when tickCounter reports 8, and
            // then jumps to the caller's step.
            if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                stateSlots[0] = nextStep;
                game.enemyActors[mainIndex].action = 15;
            }
        }
    }

    /**
     * The steps do not run in numeric order. They go 0 to 15, then 37, 38 and 16 to 22, then 31 to
     * 36, which starts the fight and parks the step at 23. Steps 23 to 29 follow, and step 29
     * exits with resume step 30, for which there is no case.
     */
    public final void runIntroPhase() {
        // Enemy 0 is held in state 1000 on every call unless it is in state 10 or 11, which the
        // script leaves alone.
        if (game.enemyActors[0].state != 10 && game.enemyActors[0].state != 11) {
            game.enemyActors[0].state = 1000;
        }
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(6);
                if (game.player.posX > 2 * game.tileSize) {
                    game.player.action = 0;
                    stateSlots[0] = 1;
                    // aiVars[10] of enemy 0 is zeroed as the dialogue opens, so the frame walk in
                    // step 1 counts up from 0 once the dialogue closes.
                    game.enemyActors[0].aiVars[10] = 0;
                    game.loadTalkById(10, 9);
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                screenFlash = 1;
                // flags[23] rises by one per tick and then holds at 8. From 8 the increment gives
                // 9, and the check sets it back to 8.
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.cameraShaking = true;
                // Enemy 0 is pinned at y 16*tileSize on every tick of the walk, not only once.
                game.enemyActors[0].posY = 16 * game.tileSize;
                // aiVars[10] steps through the frame list of animationSequences[9], one frame per tick. Once it
                // passes the last index it is set to -1 to mark the animation as done. With 5
                // frames it shows 1..4 and ends on the tick it would reach 5.
                game.enemyActors[0].aiVars[10]++;
                if (game.enemyActors[0].aiVars[10] > game.animationSequences[9].length - 1) {
                    game.enemyActors[0].aiVars[10] = -1;
                    stateSlots[0] = 2;
                    game.enemyActors[0].state = 1000;
                    game.enemyActors[0].action = 0;
                    screenFlash = 0;
                    return;
                }
                return;
            case 2:
                // Steps 2 and 3 are two waits with limit 6. Enemy 0 is set to y 16*tileSize once
                // more as step 2 ends.
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.enemyActors[0].posY = 16 * game.tileSize;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.loadTalkById(10, 10);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                // The || short-circuits, so tickCounter is not called while the dialogue is open.
                // The wait therefore counts only the calls made after the dialogue closes.
                if (game.talkOpen || !GameEngine.tickCounter(stateSlots, 1, 6)) {
                    return;
                }
                // Spawns the same effect once on each of layers 0, 1 and 2. effectVariant is reset to 0
                // afterwards so that later spawns land on the default layer.
                game.effectVariant = 0;
                game.spawnEffect(1, game.enemyActors[0], 4, 0, 0);
                game.effectVariant = 1;
                game.spawnEffect(1, game.enemyActors[0], 4, 0, 0);
                game.effectVariant = 2;
                game.spawnEffect(1, game.enemyActors[0], 4, 0, 0);
                game.effectVariant = 0;
                stateSlots[0] = 5;
                return;
            case 5:
                // Nothing in this step sets the action of enemy 0. It waits until the actor
                // reaches action 4 or 12, then forces action 5.
                if (game.enemyActors[0].action == 4 || game.enemyActors[0].action == 12) {
                    game.enemyActors[0].action = 5;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    // npc 0 is placed at cameraY facing 1. It is set there again when step 7 ends,
                    // before it drops in step 8.
                    game.npcActors[0].facing = 1;
                    game.npcActors[0].posY = game.cameraY;
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.npcActors[0].posY = game.cameraY;
                    game.spawnEffect(0, game.npcActors[0], 5, 0, 6);
                    game.spawnEffect(0, game.npcActors[0], 5, 0, 6);
                    game.spawnEffect(0, game.npcActors[0], 5, 0, 6);
                    stateSlots[0] = 8;
                    return;
                }
                return;
            case 8:
                // npc 0 falls 6 per tick until it reaches 13*tileSize, with no clamp. With cameraY
                // 0 and tileSize 16 the target is 208, which is reached after 35 ticks at y 210.
                game.npcActors[0].posY += 6;
                if (game.npcActors[0].posY >= 13 * game.tileSize) {
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.loadTalkById(10, 11);
                    game.enemyActors[0].aiVars[10] = 0;
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.talkOpen) {
                    return;
                }
                screenFlash = 1;
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.cameraShaking = true;
                // This second frame walk works like step 1, but it neither pins the y of enemy 0
                // nor resets its state and action at the end. Step 11 does that after a wait and
                // also sets health to 10.
                game.enemyActors[0].aiVars[10]++;
                if (game.enemyActors[0].aiVars[10] > game.animationSequences[9].length - 1) {
                    game.enemyActors[0].aiVars[10] = -1;
                    stateSlots[0] = 11;
                    screenFlash = 0;
                    return;
                }
                return;
            case 11:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.enemyActors[0].health = 10;
                    game.enemyActors[0].state = 1000;
                    game.enemyActors[0].action = 0;
                    stateSlots[0] = 12;
                    return;
                }
                return;
            case 12:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.enemyActors[0].action = 16;
                    game.spawnEffect(0, game.enemyActors[0], 9, 0, 0);
                    // The npc's position is stored in aiVars[1] and [2] of effects[0]. Step 13
                    // then compares the position of effects[0] against the same npc.
                    game.effects[0].aiVars[1] = game.npcActors[0].posX;
                    game.effects[0].aiVars[2] = game.npcActors[0].posY;
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                // Both tests must pass: the effect's x must be at most 20 right of the npc's x,
                // and its y must be at or above the npc's y. For an npc at (100, 150), an effect
                // at (118, 140) passes and one at (125, 140) does not.
                if (game.effects[0].posX <= game.npcActors[0].posX + 20
                        && game.effects[0].posY <= game.npcActors[0].posY) {
                    game.npcActors[0].action = 4;
                    stateSlots[0] = 14;
                    return;
                }
                return;
            case 14:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.loadTalkById(10, 12);
                    stateSlots[0] = 15;
                    return;
                }
                return;
            case 15:
                if (game.talkOpen) {
                    return;
                }
                // While waiting, npc 0 is set idle and sub sprites 3, 4 and 5 are initialised
                // again on every tick. The wait ends by jumping to step 37, not step 16.
                game.npcActors[0].action = 0;
                game.npcActors[0].initSubSprites(3);
                game.npcActors[0].initSubSprites(4);
                game.npcActors[0].initSubSprites(5);
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    stateSlots[0] = 37;
                    return;
                }
                return;
            case 16:
                // Step 38 sets flags[21] to 1 just before it enters this step, so the script
                // stalls here until flags[21] is 0 again. While it is nonzero, the short-circuit
                // keeps tickCounter from being called.
                if (game.flags[21] != 0 || !GameEngine.tickCounter(stateSlots, 1, 12)) {
                    return;
                }
                game.loadTalkById(10, 13);
                stateSlots[0] = 17;
                return;
            case 17:
                if (game.talkOpen) {
                    return;
                }
                // Once the dialogue closes, slot data is written for slots 0 and 1, eventFlags[29]
                // becomes 2 and the next dialogue opens, all in one tick.
                game.setSlotData(0, 7, 1, -1, 1);
                game.setSlotData(1, 9, 1, -1, 1);
                game.eventFlags[29] = 2;
                game.loadTalkById(10, 14);
                stateSlots[0] = 18;
                return;
            case 18:
                if (game.talkOpen) {
                    return;
                }
                // Every effect is deactivated before the item is spawned. currentType is set to
                // 200 and dropsSpawned to 0 just before spawnEntity, the same order that every
                // pick-up in this class uses.
                for (int i = 0; i < game.effects.length; i++) {
                    game.effects[i].active = 0;
                }
                game.currentType = 200;
                game.dropsSpawned = 0;
                game.spawnEntity(0, 4 * game.tileSize, 17 * game.tileSize, 0);
                stateSlots[0] = 19;
                return;
            case 19:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.player.action = 6;
                    stateSlots[0] = 20;
                    return;
                }
                return;
            case 20:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    // The spawned entity is removed from slot 0, and item 200 is added to
                    // itemSlots2 in the same tick. dialogTables is also set to null here.
                    game.entities[0] = null;
                    stateSlots[0] = 21;
                    game.addItem(200, 1, game.itemSlots2);
                    game.dialogTables = null;
                    return;
                }
                return;
            case 21:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.player.action = 0;
                    game.loadTalkById(10, 15);
                    stateSlots[0] = 22;
                    return;
                }
                return;
            case 22:
                if (game.talkOpen) {
                    return;
                }
                // Step 22 jumps to step 31 and skips steps 23 to 30, which run only after step 36.
                stateSlots[0] = 31;
                return;
            case 23:
                if (game.bossDefeated) {
                    return;
                }
                // Step 23 does nothing while bossDefeated is true. Otherwise it stops the player,
                // raises flags[50] and counts flags[25] up by one per tick. The test passes once
                // flags[25] exceeds 20, which takes 21 ticks from 0, and the scene is then
                // rearranged in a single tick.
                game.player.velocityX = 0;
                game.player.velocityY = 0;
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] > 20) {
                    stateSlots[0] = 24;
                    game.npcActors[0].posY = 11 * game.tileSize;
                    game.player.posX = 2 * game.tileSize;
                    game.cameraX = 0;
                    game.player.facing = 1;
                    return;
                }
                return;
            case 24:
                // flags[25] now counts down, and the step ends only once it is below 0. From 21
                // that takes 22 ticks and ends at -1, and flags[50] is lowered then.
                game.flags[25]--;
                if (game.flags[25] < 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 25;
                    return;
                }
                return;
            case 25:
                if (GameEngine.tickCounter(stateSlots, 1, 7)) {
                    game.loadTalkById(10, 17);
                    stateSlots[0] = 26;
                    return;
                }
                return;
            case 26:
                if (game.talkOpen) {
                    return;
                }
                // The player turns to facing 0 as soon as the dialogue closes, then waits 7 before
                // the next dialogue. Step 27 turns back to facing 1 the same way.
                game.player.facing = 0;
                if (GameEngine.tickCounter(stateSlots, 1, 7)) {
                    game.loadTalkById(10, 18);
                    stateSlots[0] = 27;
                    return;
                }
                return;
            case 27:
                if (game.talkOpen) {
                    return;
                }
                game.player.facing = 1;
                if (GameEngine.tickCounter(stateSlots, 1, 7)) {
                    game.loadTalkById(10, 19);
                    stateSlots[0] = 28;
                    return;
                }
                return;
            case 28:
                if (game.talkOpen) {
                    return;
                }
                // npc 0 is set to action 6 on every tick of the wait, and it is moved away to y
                // 1000 when the wait ends.
                game.npcActors[0].action = 6;
                if (GameEngine.tickCounter(stateSlots, 1, 7)) {
                    game.npcActors[0].posY = 1000;
                    stateSlots[0] = 29;
                    return;
                }
                return;
            case 29:
                startSceneExit(30, 30);
                return;
            case 31:
                if (game.talkOpen || !GameEngine.tickCounter(stateSlots, 1, 7)) {
                    return;
                }
                game.loadTalkById(10, 20);
                stateSlots[0] = 32;
                return;
            case 32:
                if (game.talkOpen) {
                    return;
                }
                // Steps 32 to 35 repeat the pick-up of steps 18 to 21, here for item 152, which
                // step 34 adds to buffSlots instead of itemSlots2.
                game.currentType = 152;
                game.dropsSpawned = 0;
                game.spawnEntity(0, 4 * game.tileSize, 17 * game.tileSize, 0);
                stateSlots[0] = 33;
                return;
            case 33:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.player.action = 6;
                    stateSlots[0] = 34;
                    return;
                }
                return;
            case 34:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.entities[0] = null;
                    stateSlots[0] = 35;
                    game.addItem(152, 1, game.buffSlots);
                    return;
                }
                return;
            case 35:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.player.action = 0;
                    game.loadTalkById(10, 21);
                    stateSlots[0] = 36;
                    return;
                }
                return;
            case 36:
                if (game.talkOpen) {
                    return;
                }
                stateSlots[0] = 23;
                // gameState must be set before hud.returnState copies it, so returnState becomes
                // 13.
                game.gameState = 13;
                game.hud.returnState = game.gameState;
                game.hud.closeScreens();
                game.scriptedStage = false;
                game.flags[51] = 0;
                game.bossMaxHealth = 100000;
                game.enemyActors[0].health = 100000;
                // Each of the three boss bars gets a third of bossMaxHealth by integer division.
                // 100000 / 3 is 33333, so the bars together hold 99999.
                game.bossBar1 = game.bossMaxHealth / 3;
                game.bossBar2 = game.bossMaxHealth / 3;
                game.bossBar3 = game.bossMaxHealth / 3;
                game.enemyActors[0].attackStrength = 30;
                // Enemy 0 leaves the scripted state 1000 for state 1 with attack strength 30, and
                // npc 0 is moved out of the way to y 10000.
                game.enemyActors[0].state = 1;
                game.enemyActors[0].action = 0;
                game.npcActors[0].posY = 10000;
                game.bossBarPhase = 0;
                game.loadTalkById(10, 22);
                game.bossStage = true;
                introFinished = 1;
                return;
            case 37:
                if (game.talkOpen) {
                    return;
                }
                // Steps 37 and 38 repeat the work of step 15 with a wait of 12 each. The sub
                // sprites are therefore reinitialised over three waits in a row before step 16.
                game.npcActors[0].action = 0;
                game.npcActors[0].initSubSprites(3);
                game.npcActors[0].initSubSprites(4);
                game.npcActors[0].initSubSprites(5);
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    stateSlots[0] = 38;
                    return;
                }
                return;
            case 38:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[0].action = 0;
                game.npcActors[0].initSubSprites(3);
                game.npcActors[0].initSubSprites(4);
                game.npcActors[0].initSubSprites(5);
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    stateSlots[0] = 16;
                    // flags[21] is raised together with the jump to step 16, which then waits for
                    // it to drop back to 0. levelUpAnimState is set to 1 in the same tick.
                    game.flags[21] = 1;
                    game.levelUpAnimState = 1;
                    return;
                }
                return;
        }
    }

    /**
     * Steps run in numeric order from 0 to 16. Step 1 already hands play back, and step 5 spawns
     * item 200 and re-equips equipment 0. Steps 8 and 14 move npc 0 in two arcs, and step 16 exits
     * with resume step 17.
     */
    public final void runStage4() {
        for (int i = 0; i < game.enemyActors.length; i++) {
            // On every call, each enemy actor not in state 10 or 11 is put back in state 1000,
            // including after step 1 has set them all to state 1.
            if (game.enemyActors[i].state != 10 && game.enemyActors[i].state != 11) {
                game.enemyActors[i].state = 1000;
            }
        }
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(6);
                // This walk ends at 4*tileSize inclusive, while most walks here must get strictly
                // past their mark.
                if (game.player.posX >= 4 * game.tileSize) {
                    game.player.action = 0;
                    game.loadTalkById(11, 3);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen || !GameEngine.tickCounter(stateSlots, 1, 6)) {
                    return;
                }
                // Play is returned early in the scene. gameState becomes 13, scriptedStage is
                // cleared, flags[51] becomes 0 and every enemy goes to state 1.
                game.gameState = 13;
                game.scriptedStage = false;
                game.flags[51] = 0;
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].state = 1;
                }
                stateSlots[0] = 2;
                return;
            case 2:
                // Effects are cleared on every tick of this step. stateSlots[1] is counted by
                // hand: the first 11 calls only return, and from the twelfth call flags[25] rises
                // by one per call. If flags[25] starts at 0, the << 1 >= 40 test (flags[25] at
                // least 20) passes on the thirty-first call, with stateSlots[1] at 31.
                for (int i = 0; i < game.effects.length; i++) {
                    game.effects[i].active = 0;
                }
                stateSlots[1]++;
                if (stateSlots[1] < 12) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[0] = 3;
                    game.npcActors[0].posX = 13 * game.tileSize;
                    game.player.posX = 9 * game.tileSize;
                    game.player.facing = 1;
                    // Clears the counter that step 2 used, so the next tickCounter starts from
                    // zero.
                    stateSlots[1] = 0;
                    game.cameraShaking = true;
                    return;
                }
                return;
            case 3:
                // flags[25] counts back down, and flags[50] is lowered once it reaches 0 or less.
                // From 20 that takes 20 ticks.
                game.flags[25]--;
                if (game.flags[25] <= 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(11, 4);
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.talkOpen) {
                    return;
                }
                // Item 200 is spawned at x 12*tileSize and y 16*tileSize, and the step is moved to
                // 6 before the equipment changes, which all run in this same tick.
                game.currentType = 200;
                game.dropsSpawned = 0;
                game.spawnEntity(0, 12 * game.tileSize, 16 * game.tileSize, 0);
                stateSlots[0] = 6;
                // Frees the tile and resets its unit only when hasItemFrom agrees. Unit 0 is
                // activated in either case.
                if (game.hasItemFrom(game.itemSlots2[1][1], 1, game.itemSlots2[1][3], game.itemSlots2)) {
                    GameEngine.clearSlot(game.itemSlots2[1][3], game.itemSlots2);
                    game.equipment[game.itemSlots2[1][3]].reset();
                    game.equipment[game.itemSlots2[1][3]].status = 0;
                }
                // Equipment 0 is equipped in every case. Its weapon picture is loaded from /wq/
                // plus the hud.weaponPictures entry at its typeId, and weaponImage is set to null
                // just before the load replaces it.
                game.equipment[0].equipped = true;
                game.weaponImage = null;
                game.weaponImage = ImageLoader.loadImage(new StringBuffer().append("/wq/").append(game.hud.weaponPictures[game.equipment[0].typeId]).toString());
                game.weaponCategory = game.equipment[0].category;
                // Both foreground and glow slots 0 and 1 are cleared, so only the slot for weaponCategory
                // is loaded again.
                game.guangImages[0] = null;
                game.eguangImages[0] = null;
                game.guangImages[1] = null;
                game.eguangImages[1] = null;
                // For weaponCategory 1 this loads /guang1 and /eguang1 into slot 1 and leaves slot
                // 0 empty.
                game.guangImages[game.weaponCategory] = ImageLoader.loadImage(new StringBuffer().append("/guang").append(game.weaponCategory).toString());
                game.eguangImages[game.weaponCategory] = ImageLoader.loadImage(new StringBuffer().append("/eguang").append(game.weaponCategory).toString());
                game.hud.scrollOffset = 0;
                // Stats are rebuilt after the equipment change, in the order
                // applyEquipmentEffects, updateActiveSlots and recalcAllStats. The HUD popups open
                // only after that.
                game.applyEquipmentEffects(0, 0, -1);
                game.updateActiveSlots();
                game.recalcAllStats(0);
                game.hud.openLabelPopup(1);
                // Slot 1 is reset with setSlotData, and chosenEntry is set to -1 between the two
                // popups, so it is -1 when popup 2 opens.
                game.setSlotData(1, -1, 0, -1, 0);
                game.hud.chosenEntry = -1;
                game.hud.openLabelPopup(2);
                return;
            case 6:
                if (GameEngine.tickCounter(stateSlots, 1, 5)) {
                    // Steps 6 and 7 wait 5 each. First npc 0 takes action 6, then the spawned item
                    // is removed from entities[0], and the step moves to 8 whether or not a
                    // message is shown.
                    game.npcActors[0].action = 6;
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (GameEngine.tickCounter(stateSlots, 1, 5)) {
                    game.entities[0] = null;
                    stateSlots[0] = 8;
                    // The message is only shown while canLoad is clear, but the step advances either
                    // way.
                    if (!game.canLoad) {
                        game.hud.showMessage("\u6b66\u5668,\u5366\u8c61\u88ab\u82e5\u53f6\u62ff\u8d70", 1);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                game.npcActors[0].action = 2;
                game.npcActors[0].facing = 1;
                // Each tick moves npc 0 up by 35 - 5k, where k is stateSlots[2], which enterStage
                // set to 0. The npc rises 35, 30, 25, 20, 15, 10, 5 and 0, 140 in all, then falls
                // 5, 10 and so on, while its x grows by 3 per tick.
                game.npcActors[0].posY -= 35 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcActors[0].posX += 3;
                // Landing needs both conditions. k > 7 keeps the check off during the climb, and
                // the y test then snaps the npc to 11*tileSize so it never ends up below the ground
                // line.
                if (stateSlots[2] > 7 && game.npcActors[0].posY > 11 * game.tileSize) {
                    game.npcActors[0].posY = 11 * game.tileSize;
                    game.npcActors[0].action = 3;
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.npcActors[0].facing = 0;
                    game.loadTalkById(11, 5);
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.talkOpen) {
                    return;
                }
                // A sound is started here, and step 11 waits until sfxBusy is false before it
                // loads the next dialogue.
                game.playSound(1);
                stateSlots[0] = 11;
                return;
            case 11:
                if (game.sfxBusy) {
                    return;
                }
                game.loadTalkById(11, 6);
                stateSlots[0] = 12;
                return;
            case 12:
                if (game.talkOpen) {
                    return;
                }
                game.player.action = 6;
                stateSlots[0] = 13;
                return;
            case 13:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.loadTalkById(11, 7);
                    stateSlots[0] = 14;
                    // stateSlots[2] is zeroed here, so the second arc in step 14 starts again from
                    // a rise of 35.
                    stateSlots[2] = 0;
                    return;
                }
                return;
            case 14:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[0].facing = 1;
                game.npcActors[0].action = 2;
                // The second arc uses the same 35 - 5k rise but moves 7 right per tick. If y is
                // still 0 or more after the ninth tick, it is forced to -1 so the exit test
                // passes. By then the npc has risen 135 net and moved 63 right.
                game.npcActors[0].posY -= 35 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcActors[0].posX += 7;
                if (stateSlots[2] == 9) {
                    game.npcActors[0].posY = -1;
                }
                if (game.npcActors[0].posY >= 0) {
                    return;
                }
                // openQuest followed at once by finishQuest on channel 0 is kept as is.
                game.questManager.openQuest(0);
                game.questManager.finishQuest(0);
                // The story hint is shown only while canLoad is false, and lastHint records its
                // index 0 in the same case. The step moves to 15 either way.
                if (!game.canLoad) {
                    game.hud.showMessage(game.hud.storyHints[0], 1);
                    game.hud.lastHint = 0;
                }
                stateSlots[0] = 15;
                return;
            case 15:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(11, 8);
                    stateSlots[0] = 16;
                    return;
                }
                return;
            case 16:
                // startSceneExit runs only once here, because it moves the step to 17, which falls
                // to the default.
                startSceneExit(17, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 6. After an opening dialogue the player walks in, then a flags[25] ramp
     * switches to level 6 with gameState 2. npc 0 then walks off to the right, and step 6 exits
     * with resume step 7.
     */
    public final void runStage5() {
        // Unlike the other run methods, this one forces enemy 0 to state 1000 even when it is in
        // state 10 or 11.
        game.enemyActors[0].state = 1000;
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(11, 0);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                game.player.moveByDirection(6);
                if (game.player.posX > 3 * game.tileSize) {
                    game.player.action = 0;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(11, 1);
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.talkOpen) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // The test holds once flags[25] is 20 or more, so from 0 the level switch comes on
                // the twentieth tick after the dialogue closes. flags[50] is left raised here.
                if (game.flags[25] << 1 >= 40) {
                    game.level = 6;
                    game.gameState = 2;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.tickCounter(stateSlots, 1, 24)) {
                    game.loadTalkById(11, 2);
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[0].facing = 1;
                game.npcActors[0].action = 1;
                game.npcActors[0].posX += 4;
                // npc 0 walks right 4 per tick until it is more than 32 past the right edge of the
                // view. With cameraX 100 it must pass x 452.
                if (game.npcActors[0].posX > game.cameraX + 320 + 32) {
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                startSceneExit(7, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Steps run in the order 0, 4, 1, 2. The walk to 5*tileSize finishes quest 4, opens quest 5,
     * and makes place 7 open and current before dialogue 11,9. Step 4 shows hint 1 once the
     * dialogue closes, step 1 walks the player off the right edge, and step 2 exits with resume
     * step 3, an empty case.
     */
    public final void runStage6() {
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(6);
                if (game.player.posX > 5 * game.tileSize) {
                    game.questManager.finishQuest(4);
                    game.questManager.openQuest(5);
                    game.hud.openPlaces[7] = 1;
                    game.hud.mapPlace = 7;
                    game.player.action = 0;
                    game.loadTalkById(11, 9);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                game.player.moveByDirection(6);
                // The player must get more than 32 past the right edge of the view, for example
                // past x 452 with cameraX 100.
                if (game.player.posX > game.cameraX + 320 + 32) {
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                startSceneExit(3, 50);
                return;
            case 3:
            default:
                return;
            case 4:
                if (game.talkOpen) {
                    return;
                }
                if (!game.canLoad) {
                    game.hud.showMessage(game.hud.storyHints[1], 1);
                    game.hud.lastHint = 1;
                }
                stateSlots[0] = 1;
                return;
        }
    }

    /**
     * Steps run in the order 0, 1, 2, 6, 3, 4. They are a walk, a jump by npc 0, a quest and place
     * change with dialogue 11,11, a hint, the player walking off past x -64, and the exit with
     * resume step 5, an empty case.
     */
    public final void runStage7() {
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(6);
                if (game.player.posX < 12 * game.tileSize) {
                    game.player.action = 0;
                    game.loadTalkById(11, 10);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[0].facing = 0;
                game.npcActors[0].action = 2;
                // npc 0 jumps to the left. It rises 30 - 5k per tick, that is 30, 25, 20, 15, 10,
                // 5 and 0, for 105 in all, then falls, and it moves 6 left on each tick.
                // stateSlots[2] is still 0 from enterStage when the arc starts, and the step ends
                // as soon as y is below 40.
                game.npcActors[0].posY -= 30 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcActors[0].posX -= 6;
                if (game.npcActors[0].posY < 40) {
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    // Quest 5 is finished before quest 6 opens, and place 8 is opened and made
                    // current.
                    game.questManager.finishQuest(5);
                    game.questManager.openQuest(6);
                    game.hud.openPlaces[8] = 1;
                    game.hud.mapPlace = 8;
                    game.loadTalkById(11, 11);
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 3:
                if (game.talkOpen) {
                    return;
                }
                game.player.moveByDirection(6);
                // The walk ends only once the player's x is below -64.
                if (game.player.posX < -64) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                startSceneExit(5, 50);
                return;
            case 5:
            default:
                return;
            case 6:
                if (game.talkOpen) {
                    return;
                }
                if (!game.canLoad) {
                    game.hud.showMessage(game.hud.storyHints[2], 1);
                    game.hud.lastHint = 2;
                }
                stateSlots[0] = 3;
                return;
        }
    }

    /**
     * Steps run from 0 to 14 in order. The early steps drive enemyActors at mainIndex and
     * partnerIndex: a camera scroll, a frame walk, and the main actor lifted above the view,
     * followed by level 18. From step 9 on, the steps use mainIndex and partnerIndex on npcActors
     * for walks, a drop, quest 8, hint 3, a move to level 45, and finally place 11 with the world
     * map.
     */
    public final void runBossPhase() {
        if (null != game.enemyActors) {
            for (int i = 0; i < game.enemyActors.length; i++) {
                if (game.enemyActors[i].state != 10 && game.enemyActors[i].state != 11) {
                    game.enemyActors[i].state = 1000;
                }
            }
        }
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(6);
                if (game.player.posX > 3 * game.tileSize) {
                    game.player.action = 0;
                    game.loadTalkById(12, 0);
                    stateSlots[0] = 1;
                    // This sets state 1000 on the main enemy even if it is in state 10 or 11,
                    // which the loop above skips.
                    game.enemyActors[mainIndex].state = 1000;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                // From cameraX 2000 with a limit of 2080 (mapWidth 150, tileSize 16) the scroll
                // takes 10 ticks, and the last one lands exactly on 2080.
                game.cameraX += 8;
                // Scrolls 8 per tick and clamps at the right edge, which is mapWidth*tileSize -
                // 320.
                if (game.cameraX >= game.mapWidth * game.tileSize - 320) {
                    game.cameraX = game.mapWidth * game.tileSize - 320;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(12, 1);
                    game.enemyActors[partnerIndex].aiVars[10] = 0;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.talkOpen) {
                    return;
                }
                // Unlike the frame walks in the intro, this one raises no screenFlash, flags[23]
                // or camera shake, and it does not pin the actor's y.
                game.enemyActors[partnerIndex].aiVars[10]++;
                // This is the same frame walk over animationSequences[9], applied to the partner actor, and -1
                // marks it done.
                if (game.enemyActors[partnerIndex].aiVars[10] > game.animationSequences[9].length - 1) {
                    game.enemyActors[partnerIndex].aiVars[10] = -1;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.enemyActors[partnerIndex].state = 1000;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(12, 2);
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (game.talkOpen) {
                    return;
                }
                // With cameraY 0 the actor must reach y -17 or less. From y 100 that takes 15
                // ticks of 8 and ends at -20.
                game.enemyActors[mainIndex].posY -= 8;
                // Lifts 8 per tick until the actor is more than 16 above cameraY.
                if (game.enemyActors[mainIndex].posY < game.cameraY - 16) {
                    game.loadTalkById(12, 3);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.talkOpen) {
                    return;
                }
                // Unlike step 12 and runStage5, this ramp lowers flags[50] in the same tick as the
                // switch to level 18.
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] << 1 >= 40) {
                    game.flags[50] = 0;
                    game.gameState = 2;
                    game.level = 18;
                    stateSlots[0] = 8;
                    return;
                }
                return;
            case 8:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(12, 4);
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[partnerIndex].facing = 1;
                game.npcActors[partnerIndex].action = 1;
                game.npcActors[partnerIndex].posX += 6;
                // The partner walks right 6 per tick until it is 16 or more past the right edge of
                // the view, and then dialogue 12,5 opens.
                if (game.npcActors[partnerIndex].posX >= game.cameraX + 320 + 16) {
                    game.loadTalkById(12, 5);
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.talkOpen) {
                    return;
                }
                // The main npc drops 6 per tick with no clamp until it reaches 11*tileSize, and
                // quest 8 is finished when it does.
                game.npcActors[mainIndex].posY += 6;
                if (game.npcActors[mainIndex].posY >= 11 * game.tileSize) {
                    game.questManager.finishQuest(8);
                    game.loadTalkById(12, 6);
                    stateSlots[0] = 11;
                    return;
                }
                return;
            case 11:
                if (game.talkOpen) {
                    return;
                }
                if (!game.canLoad) {
                    game.hud.showMessage(game.hud.storyHints[3], 1);
                    game.hud.lastHint = 3;
                }
                game.npcActors[mainIndex].action = 0;
                stateSlots[0] = 12;
                return;
            case 12:
                // stateSlots[1] is counted by hand to 10 before the ramp begins. It keeps growing
                // during the ramp and is zeroed when the ramp passes, so the count in step 13
                // starts from 0.
                stateSlots[1]++;
                if (stateSlots[1] < 10) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[1] = 0;
                    game.gameState = 2;
                    game.level = 45;
                    // phase records how far the boss script has got. It is set to 2 again in
                    // runStage10.
                    scene46Entry = 1;
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                // Step 13 waits 10 calls by hand, then walks the main npc right 6 per tick up to
                // 32*tileSize. stateSlots[1] keeps counting past 10 while the npc walks.
                stateSlots[1]++;
                if (stateSlots[1] >= 10) {
                    game.npcActors[mainIndex].posX += 6;
                    if (game.npcActors[mainIndex].posX >= 32 * game.tileSize) {
                        game.loadTalkById(12, 7);
                        stateSlots[0] = 14;
                        return;
                    }
                    return;
                }
                return;
            case 14:
                if (game.talkOpen) {
                    return;
                }
                // When this ramp passes, place 11 is opened and made current, chapter is set to 10
                // and the world map opens with argument 1.
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[0] = 14;
                    game.hud.openPlaces[11] = 1;
                    game.chapter = 10;
                    game.hud.mapPlace = 11;
                    game.hud.openWorldMap(1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 5. The two leads walk in together, then every enemy actor walks. Step 4
     * exits with resume step 5, which keeps every actor walking and sets the player to action 5
     * once its count passes 4.
     */
    public final void runStage10() {
        for (int i = 0; i < game.enemyActors.length; i++) {
            if (game.enemyActors[i].state != 10 && game.enemyActors[i].state != 11) {
                game.enemyActors[i].state = 1000;
            }
        }
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(12, 9);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                // Both leads call walkForward(5) on every tick of the wait with limit 8, then stop
                // with action 0.
                game.enemyActors[mainIndex].walkForward(5);
                game.enemyActors[partnerIndex].walkForward(5);
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.enemyActors[mainIndex].action = 0;
                    game.enemyActors[partnerIndex].action = 0;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(12, 10);
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.talkOpen) {
                    return;
                }
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].walkForward(5);
                }
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].walkForward(5);
                }
                // Step 4 runs only once, because startSceneExit moves the step to 5. scene46Entry
                // becomes 2 in the same tick.
                startSceneExit(5, 50);
                scene46Entry = 2;
                return;
            case 5:
                // stateSlots[1] is counted by hand here. Once it exceeds 4, player action 5 is set
                // on every call, while every actor keeps walking on every call.
                stateSlots[1]++;
                if (stateSlots[1] > 4) {
                    game.player.action = 5;
                }
                for (int i = 0; i < game.enemyActors.length; i++) {
                    game.enemyActors[i].walkForward(5);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 8: a dialogue, item 183 picked up into itemSlots2, the camera and the
     * main npc moving apart, quest 4 finished, and the npc walking off before play returns at step
     * 7. Step 8 is empty.
     */
    public final void runExitPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(12, 11);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                // Item 183 is spawned at x 34*tileSize and y 16*tileSize, with the same
                // currentType and dropsSpawned setup as the other pick-ups.
                game.currentType = 183;
                game.dropsSpawned = 0;
                game.spawnEntity(0, 34 * game.tileSize, 16 * game.tileSize, 0);
                stateSlots[0] = 2;
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.player.action = 6;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.entities[0] = null;
                    game.addItem(183, 1, game.itemSlots2);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(12, 12);
                    game.player.action = 0;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.talkOpen) {
                    return;
                }
                game.player.facing = 0;
                // The camera scrolls left 8 per tick while the main npc walks right 4 per tick and
                // the player faces 0.
                game.cameraX -= 8;
                game.npcActors[mainIndex].posX += 4;
                game.npcActors[mainIndex].action = 1;
                // The camera never goes below the npc's x - 106 or below 0. For example, with the
                // npc moved to 404 and cameraX 300, the scroll to 292 is raised back to 298.
                if (game.cameraX <= game.npcActors[mainIndex].posX - 106) {
                    game.cameraX = game.npcActors[mainIndex].posX - 106;
                }
                if (game.cameraX < 0) {
                    game.cameraX = 0;
                }
                // The npc stops once it reaches 29*tileSize.
                if (game.npcActors[mainIndex].posX >= 29 * game.tileSize) {
                    game.npcActors[mainIndex].action = 0;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    // Quest 4 is finished here after a wait of 8.
                    game.questManager.finishQuest(4);
                    game.loadTalkById(12, 13);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.talkOpen) {
                    return;
                }
                // The npc walks right 4 per tick until it is 16 or more past the right edge. Then
                // place 15 is opened and made current, and play returns.
                game.npcActors[mainIndex].posX += 4;
                game.npcActors[mainIndex].action = 1;
                if (game.npcActors[mainIndex].posX >= game.cameraX + 320 + 16) {
                    stateSlots[0] = 8;
                    game.hud.openPlaces[15] = 1;
                    game.hud.mapPlace = 15;
                    game.gameState = 13;
                    game.scriptedStage = false;
                    game.flags[51] = 0;
                    // The npc is moved to baseX + 40 once the scene hands back control.
                    game.npcActors[mainIndex].posX = game.baseX + 40;
                    return;
                }
                return;
            case 8:
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 2. The player walks with the camera centred on it, and a dialogue opens.
     * Step 2 hides the main npc at y 1000, finishes quest 10, opens place 17, shows hint 5 and
     * returns play.
     */
    public final void runTransitionPhase() {
        switch (stateSlots[0]) {
            case 0:
                game.player.moveByDirection(7);
                // The camera follows the player at x - 160, half the 320 view, and stops at 0. A
                // player at 100 gives cameraX 0, and one at 240 gives cameraX 80.
                game.cameraX = game.player.posX - 160;
                if (game.cameraX < 0) {
                    game.cameraX = 0;
                }
                // This walk uses direction 7, while every other walk here uses direction 6. It
                // ends at 15*tileSize inclusive.
                if (game.player.posX >= 15 * game.tileSize) {
                    game.player.action = 0;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(12, 14);
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[mainIndex].posY = 1000;
                game.questManager.finishQuest(10);
                game.hud.openPlaces[17] = 1;
                game.hud.mapPlace = 17;
                if (!game.canLoad) {
                    game.hud.showMessage(game.hud.storyHints[5], 1);
                    game.hud.lastHint = 5;
                }
                game.gameState = 13;
                game.scriptedStage = false;
                game.flags[51] = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 4. flags[25] is counted down, a dialogue plays, tileMap cells are
     * cleared along with every entity, npc 0 falls away, and a last flags[25] ramp moves to level
     * 79 with gameState 2.
     */
    public final void runCleanupPhase() {
        switch (stateSlots[0]) {
            case 0:
                // Step 0 counts flags[25] down from the value it already holds and lowers
                // flags[50] once it reaches 0 or less. A value already at 0 ends the step on the
                // first tick, at -1.
                game.flags[25]--;
                if (game.flags[25] <= 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(13, 1);
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[0].action = 0;
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    stateSlots[0] = 3;
                    // tileMap[i][j] is set to -1 for i from 3 to 7 and j from 17 to 19, 15 cells
                    // in all. Every entity slot is emptied in the same tick as dialogue 13,2
                    // opens.
                    for (int i = 3; i <= 7; i++) {
                        for (int j = 17; j < 20; j++) {
                            game.tileMap[i][j] = -1;
                        }
                    }
                    game.loadTalkById(13, 2);
                    for (int i = 0; i < game.entities.length; i++) {
                        game.entities[i] = null;
                    }
                    return;
                }
                return;
            case 3:
                // While the script is busy the hero is held at 17*tileSize and idle.
                if (game.talkOpen) {
                    game.player.posY = 17 * game.tileSize;
                    game.player.action = 0;
                    return;
                }
                // npc 0 falls faster on each tick, by 5 times the count. If stateSlots[1] enters
                // at 0, the step ends on a count of 21 after a total drop of 5 * (1 + ... + 21) =
                // 1155.
                stateSlots[1]++;
                game.npcActors[0].posY += 5 * stateSlots[1];
                if (stateSlots[1] > 20) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                // flags[25] must count up past 20 before level 79 is set with gameState 2. From 0
                // that takes 21 ticks.
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] > 20) {
                    game.gameState = 2;
                    game.level = 79;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 4. After dialogue 13,3 the player turns to facing 0 and back to 1 over
     * two waits. Quest 11 is then finished with place 18 and chapter 18, hint 6 and dialogue 13,4
     * follow, and the scene exits with resume step 5.
     */
    public final void runEndingPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(13, 3);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                // tickCounter is reached only once the dialogue is closed, so the turn to facing 0
                // comes 8 counts after it closes.
                if (game.talkOpen || !GameEngine.tickCounter(stateSlots, 1, 8)) {
                    return;
                }
                game.player.facing = 0;
                stateSlots[0] = 2;
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.player.facing = 1;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.questManager.finishQuest(11);
                    game.hud.openPlaces[18] = 1;
                    game.chapter = 18;
                    game.hud.mapPlace = 18;
                    if (!game.canLoad) {
                        game.hud.showMessage(game.hud.storyHints[6], 1);
                        game.hud.lastHint = 6;
                    }
                    game.loadTalkById(13, 4);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.talkOpen) {
                    return;
                }
                startSceneExit(5, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 14 in order. Steps 0 to 7 use mainIndex and partnerIndex on enemyActors:
     * a frame walk, action 16 on the main actor, item 200 spawned, and play handed back at step 7.
     * Steps 8 to 13 use the same indexes on npcActors for two walks and more dialogue, and step 14
     * exits with resume step 15.
     */
    public final void runCombatPhase() {
        if (game.level == 40) {
            // A single-pass loop. It only affects actor 0, and only when level is 40.
            for (int i = 0; i <= 0; i++) {
                if (game.enemyActors[0].state != 11 && game.enemyActors[0].state != 10) {
                    game.enemyActors[0].state = 1000;
                }
            }
        }
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(13, 5);
                    stateSlots[0] = 1;
                    // aiVars[10] is zeroed as the dialogue opens, so the frame walk in step 1
                    // counts up from 0 once the dialogue closes.
                    game.enemyActors[mainIndex].aiVars[10] = 0;
                    return;
                }
                return;
            case 1:
                if (game.talkOpen) {
                    return;
                }
                game.enemyActors[mainIndex].posY = 17 * game.tileSize;
                game.enemyActors[mainIndex].aiVars[10]++;
                // This frame walk pins y to 17*tileSize on every tick while it runs.
                if (game.enemyActors[mainIndex].aiVars[10] > game.animationSequences[9].length - 1) {
                    game.enemyActors[mainIndex].aiVars[10] = -1;
                    game.enemyActors[mainIndex].state = 1000;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.enemyActors[mainIndex].posY = 17 * game.tileSize;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(13, 6);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.talkOpen) {
                    return;
                }
                // Action 16 and sub sprite 0 are applied on every tick of the wait of 5, after
                // which the partner takes action 5.
                game.enemyActors[mainIndex].action = 16;
                game.enemyActors[mainIndex].initSubSprites(0);
                if (GameEngine.tickCounter(stateSlots, 1, 5)) {
                    game.enemyActors[partnerIndex].action = 5;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    // The main enemy returns to state 1 in the same tick as item 200 is spawned at
                    // x 7*tileSize and y 10*tileSize.
                    game.enemyActors[mainIndex].state = 1;
                    game.enemyActors[mainIndex].action = 0;
                    game.currentType = 200;
                    game.dropsSpawned = 0;
                    game.spawnEntity(0, 7 * game.tileSize, 10 * game.tileSize, 0);
                    // This assumes slot 0 was loaded by spawnEntity above. It writes 7*tileSize into
                    // its second entry.
                    game.entities[0][1] = 7 * game.tileSize;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.enemyActors[mainIndex].action = 0;
                    game.loadTalkById(13, 7);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.talkOpen || !GameEngine.tickCounter(stateSlots, 1, 12)) {
                    return;
                }
                // Play returns only after the dialogue has closed and a wait of 12 has passed, and
                // the main enemy is set to state 1 again.
                game.gameState = 13;
                game.enemyActors[mainIndex].state = 1;
                game.scriptedStage = false;
                game.flags[51] = 0;
                stateSlots[0] = 8;
                return;
            case 8:
                if (GameEngine.tickCounter(stateSlots, 1, 8)) {
                    game.loadTalkById(13, 8);
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (game.talkOpen) {
                    return;
                }
                // For example, from x 160 with tileSize 16 the main npc reaches the mark of 144 on
                // the fourth tick and passes it on the fifth, at 140, where it is set back to 144.
                // The partner then moves 6 per tick and stops at 4*tileSize, which is 64.
                game.npcActors[mainIndex].posX -= 4;
                // The main npc walks left and is clamped at 9*tileSize. The partner only starts
                // moving after that clamp.
                if (game.npcActors[mainIndex].posX < 9 * game.tileSize) {
                    game.npcActors[mainIndex].posX = 9 * game.tileSize;
                    game.npcActors[partnerIndex].posX += 6;
                    game.npcActors[partnerIndex].action = 1;
                    if (game.npcActors[partnerIndex].posX >= 4 * game.tileSize) {
                        game.npcActors[partnerIndex].action = 0;
                        stateSlots[0] = 10;
                        return;
                    }
                    return;
                }
                return;
            case 10:
                if (GameEngine.tickCounter(stateSlots, 1, 6)) {
                    game.loadTalkById(13, 9);
                    stateSlots[0] = 11;
                    return;
                }
                return;
            case 11:
                if (game.talkOpen) {
                    return;
                }
                game.npcActors[mainIndex].action = 0;
                stateSlots[0] = 12;
                return;
            case 12:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(13, 10);
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                if (game.talkOpen) {
                    return;
                }
                // The player and the partner walk right together until the partner is 16 or more
                // past the right edge of the view.
                game.player.moveByDirection(6);
                game.npcActors[partnerIndex].posX += 6;
                game.npcActors[partnerIndex].action = 1;
                if (game.npcActors[partnerIndex].posX >= game.cameraX + 320 + 16) {
                    stateSlots[0] = 14;
                    return;
                }
                return;
            case 14:
                startSceneExit(15, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 2. Dialogue 13,11 opens, then the player and the main npc walk right
     * once it closes, and step 2 exits with resume step 3.
     */
    public final void runWaitPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.loadTalkById(13, 11);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (!game.talkOpen) {
                    game.player.moveByDirection(6);
                    // The walk and its end check run only while no dialogue is open. The main npc
                    // moves 6 per tick, and the step changes once it is 16 or more past the right
                    // edge.
                    game.npcActors[mainIndex].posX += 6;
                    game.npcActors[mainIndex].action = 1;
                    if (game.npcActors[mainIndex].posX >= game.cameraX + 320 + 16) {
                        stateSlots[0] = 2;
                    }
                }
                // lastHint is set to 7 on every tick of this step while canLoad is clear, whether
                // or not the walk is still running.
                if (game.canLoad) {
                    return;
                }
                game.hud.lastHint = 7;
                return;
            case 2:
                startSceneExit(3, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Steps run from 0 to 4: a wait, then a frame walk that makes the main npc appear while input
     * and the HUD are locked. A second wait unlocks them and may open a one-time dialogue, and
     * step 4 hands play back.
     */
    public final void runDialoguePhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    // aiVars[10] goes to -1 when the wait ends. On the very next call it becomes 0
                    // without any wait, and input and the HUD are locked in that same call.
                    game.npcActors[mainIndex].aiVars[10] = -1;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                game.npcActors[mainIndex].aiVars[10] = 0;
                stateSlots[0] = 2;
                game.inputLocked = true;
                game.hudLocked = true;
                return;
            case 2:
                if (game.talkOpen) {
                    return;
                }
                // The flags match the frame walks in the intro: screenFlash is 1, flags[23] is
                // capped at 8 and the camera shakes on every tick of the walk.
                screenFlash = 1;
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.cameraShaking = true;
                game.npcActors[mainIndex].aiVars[10]++;
                // This is the same frame walk over animationSequences[9], on an npc. The npc is only made
                // visible once the walk finishes.
                if (game.npcActors[mainIndex].aiVars[10] > game.animationSequences[9].length - 1) {
                    game.npcActors[mainIndex].aiVars[10] = -1;
                    stateSlots[0] = 3;
                    game.npcActors[mainIndex].active = 1;
                    game.npcActors[mainIndex].action = 0;
                    screenFlash = 0;
                    return;
                }
                return;
            case 3:
                if (GameEngine.tickCounter(stateSlots, 1, 12)) {
                    game.inputLocked = false;
                    game.hudLocked = false;
                    // The extra script plays only once. unlockFlags[13] guards it, and it only
                    // plays when the next main step is 51.
                    if (game.unlockFlags[13] == 0 && game.level + 1 == 51) {
                        game.unlockFlags[13] = 1;
                        game.loadTalkById(10, 23);
                    }
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.talkOpen) {
                    return;
                }
                // Step 4 returns play only once the optional dialogue from step 3, if one opened,
                // has closed.
                game.gameState = 13;
                game.scriptedStage = false;
                game.flags[51] = 0;
                return;
            default:
                return;
        }
    }
}
