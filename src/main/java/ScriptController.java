public final class ScriptController {

    GameEngine game;
    int stage, mainIndex, partnerIndex;
    int soundActive;    // 1 while a frame animation loop runs
    public int[] stateSlots = new int[4];
    int phase;
    int finished = 0;
    int spareFlagA = 0;
    int spareFlagB = 0;

    public ScriptController(GameEngine m) {
        game = m;
    }

    /**
     * Resets shared state and places the hero, camera and actors for the given scripted stage.
     * Stages without a matching branch only get the common reset.
     */
    public final void enterStage(int stage) {
        game.stageKind = 3;
        this.stage = stage;
        game.cameraLocked = true;
        game.flags[51] = 1;
        game.scrollMode = 0;
        soundActive = 0;
        game.flags[48] = 0;
        game.flags[39] = 0;
        // All four script slots start from zero, so step 0 and fresh wait counters apply.
        for (int i = 0; i < stateSlots.length; i++) {
            stateSlots[i] = 0;
        }
        if (stage == 0) {
            this.stage = 0;
            // Stage 0 starts its script at step 100.
            stateSlots[0] = 100;
            game.hero.y = 14 * game.scale;
            game.hero.x = 148 * game.scale;
            // Puts the camera at the right edge, which is the level width minus the 320-wide view.
            game.scrollX = game.levelWidth * game.scale - 320;
            game.hero.facing = 0;
            game.director.start(-28);
            return;
        }
        if (stage == 2) {
            // The hero starts 7*scale past the right edge of the current view.
            game.hero.x = game.scrollX + 320 + 7 * game.scale;
            game.hero.y = 17 * game.scale;
            game.hero.facing = 0;
            for (int i = 0; i < game.actors.length; i++) {
                if (game.actors[i].type == 19) {
                    game.actors[i].invincible = false;
                    if (game.actors[i].type == 19) {
                        mainIndex = i;
                        game.actors[i].facing = 1;
                    }
                } else {
                    if (game.actors[i].type == 25) {
                        partnerIndex = i;
                    } else {
                        game.actors[i].facing = 1;
                    }
                    if (game.actors[i].type == 11) {
                        // The facing of type-11 actors depends on their slot index. Indices not in
                        // either list keep the facing set above.
                        if (i == 0 || i == 1 || i == 4 || i == 8
                                || i == 9 || i == 10) {
                            game.actors[i].facing = 1;
                        } else if (i == 5 || i == 6 || i == 7 || i == 11
                                || i == 12 || i == 13) {
                            game.actors[i].facing = 0;
                        }
                    }
                    game.actors[i].health = 500;
                    game.actors[i].attackStrength = 1;
                    game.actors[i].y = game.groundY - 12;
                }
                // Every actor ends in state 1000, whatever its type.
                game.actors[i].state = 1000;
            }
            return;
        }
        if (stage == 1) {
            game.hero.x = 40 * game.scale;
            game.hero.y = 17 * game.scale;
            game.scrollX = game.levelWidth * game.scale - 320;
            game.hero.facing = 0;
            for (int i = 0; i < game.actors.length; i++) {
                if (game.actors[i].type != 4) {
                    game.actors[i].invincible = false;
                    game.actors[i].health = 10000;
                    if (game.actors[i].type == 19) {
                        mainIndex = i;
                    }
                } else {
                    // Type-4 actors are set to 1 health and face 1. All other actors get 10000
                    // health and lose invincibility.
                    game.actors[i].health = 1;
                    game.actors[i].facing = 1;
                }
                game.actors[i].state = 1000;
            }
            return;
        }
        if (stage == 3) {
            game.actors[0].state = 1000;
            // A y of 10000 places the actor far below the visible area.
            game.actors[0].y = 10000;
            game.npcs[0].y = 10000;
            game.hero.x = -64;
            game.hero.y = 17 * game.scale;
            game.actors[0].action = 5;
            return;
        }
        if (stage == 4) {
            game.actors[0].facing = 1;
            game.actors[0].state = 1000;
            game.actors[1].state = 1000;
            game.actors[0].health = 10000;
            game.actors[1].health = 10000;
            game.actors[0].attackStrength = 10;
            game.actors[1].attackStrength = 10;
            game.hero.x = -64;
            game.hero.y = 16 * game.scale;
            return;
        }
        if (stage == 5) {
            game.actors[0].facing = 1;
            game.actors[0].state = 1000;
            game.npcs[0].action = 6;
            game.hero.x = -48;
            game.hero.y = 16 * game.scale;
            return;
        }
        if (stage == 6) {
            game.hero.x = -60;
            game.hero.y = 16 * game.scale;
            return;
        }
        if (stage == 7) {
            game.hero.x = 352;
            game.hero.facing = 0;
            game.hero.y = 16 * game.scale;
            return;
        }
        if (stage == 8) {
            game.hero.x = -60;
            game.hero.y = 16 * game.scale;
            // Actors 0 and 1 are set up only when the next main step is 77. Otherwise stage 8 just
            // places the hero.
            if (game.mainStep + 1 == 77) {
                for (int i = 0; i < 2; i++) {
                    game.actors[i].state = 11;
                    game.actors[i].visible = 0;
                    if (game.actors[i].type == 25) {
                        mainIndex = i;
                    } else {
                        partnerIndex = i;
                    }
                }
                return;
            }
        } else {
            if (stage == 10) {
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].state = 1000;
                    // The two lead actors are found by data[0] values 101 and 102. If either is
                    // missing, the index keeps its earlier value.
                    if (game.actors[i].data[0] == 101) {
                        mainIndex = i;
                    } else if (game.actors[i].data[0] == 102) {
                        partnerIndex = i;
                    }
                }
                game.scrollX = 0 * game.scale;
                // One actor starts 32 left of the view and the other 16 past its right edge.
                game.actors[mainIndex].x = game.scrollX - 32;
                game.actors[partnerIndex].x = game.scrollX + 320 + 16;
                game.hero.x = 10 * game.scale;
                game.hero.y = 17 * game.scale;
                return;
            }
            if (stage == 11) {
                game.hero.x = 32 * game.scale;
                game.hero.y = 16 * game.scale;
                game.hero.facing = 1;
                // Centres the camera on the hero.
                game.scrollX = game.hero.x - 160;
                for (int i = 0; i < game.npcs.length; i++) {
                    if (game.npcs[i].data[0] == 5) {
                        game.npcs[i].visible = 1;
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 12) {
                game.hero.x = -60;
                game.hero.y = 16 * game.scale;
                for (int i = 0; i < game.npcs.length; i++) {
                    if (game.npcs[i].type == 33) {
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 13) {
                game.hero.x = 4 * game.scale - 8;
                game.hero.y = 17 * game.scale;
                game.hero.facing = 1;
                game.hero.action = 0;
                game.scrollX = 1 * game.scale;
                return;
            }
            if (stage == 14) {
                game.hero.x = 5 * game.scale;
                game.hero.y = 16 * game.scale;
                game.hero.facing = 1;
                return;
            }
            if (stage == 15) {
                for (int i = 0; i < game.actors.length; i++) {
                    // Type-22 actors are hidden and parked below the screen. Every other actor
                    // becomes partnerIndex, so the last one found wins.
                    if (game.actors[i].type == 22) {
                        mainIndex = i;
                        game.actors[i].state = 1000;
                        game.actors[i].y = 10000;
                        game.actors[i].visible = 0;
                    } else {
                        partnerIndex = i;
                        game.actors[i].state = 1000;
                    }
                }
                game.hero.x = 3 * game.scale;
                game.hero.y = 17 * game.scale;
                game.scrollX = 1 * game.scale;
                return;
            }
            if (stage == 16) {
                game.hero.x = 4 * game.scale;
                game.hero.y = 17 * game.scale;
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].invincible = false;
                    game.actors[i].state = 1000;
                }
                for (int i = 0; i < game.npcs.length; i++) {
                    // mainIndex becomes the last npc whose data[0] is not 5.
                    if (game.npcs[i].data[0] != 5) {
                        mainIndex = i;
                    }
                }
                return;
            }
            if (stage == 17) {
                game.hero.x = 2 * game.scale;
                game.hero.y = 14 * game.scale;
                for (int i = 0; i < game.npcs.length; i++) {
                    if (game.npcs[i].type == 34) {
                        game.npcs[i].visible = 0;
                        mainIndex = i;
                    }
                }
            }
        }
    }

    public final void placeActor(int index) {
        // init runs first because it may reset position and data[]. The centre below is computed
        // from whatever x and y it leaves.
        game.actors[index].init(index);
        // Stores the sprite's centre, based on the frame tables indexed by type + 2. data[8] is y
        // minus half the frame height and data[9] is x plus half the frame width. For example,
        // with a height of 24 and a width of 16 at (100, 50), data[8] is 38 and data[9] is 108.
        game.actors[index].data[8] = game.actors[index].y - game.frameHeights[game.actors[index].type + 2] / 2;
        game.actors[index].data[9] = game.actors[index].x + game.frameWidths[game.actors[index].type + 2] / 2;
    }

    /**
     * Hands control to the engine's pending-script path. flags[33] carries the value, and
     * stateSlots[0] is the step to resume at.
     */
    public final void setPendingAction(int action, int value) {
        game.pendingScript = true;
        game.needsRedraw = true;
        game.flags[33] = value;
        stateSlots[0] = action;
        // Saves the menu that is open now, so it can be restored after the pending action.
        game.hud.pendingMenu = game.hud.activeMenu;
    }

    /**
     * Walks the main actor backwards, moving it and the camera together.
     */
    public final void runRetreat(int action, int amount) {
        game.actors[mainIndex].action = 7;
        // Nothing moves until the walk animation is past its first four frames.
        if (game.actors[mainIndex].frameIndex >= 4) {
            game.actors[mainIndex].x -= 10;
            // The camera moves by the caller's amount while the actor moves a fixed 10, so the two
            // can drift apart.
            game.scrollX -= amount;
            // The wait counter is stateSlots[1]. The retreat ends when waitFrames reports 8, and
            // then jumps to the caller's step.
            if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                stateSlots[0] = action;
                game.actors[mainIndex].action = 15;
            }
        }
    }

    public final void runIntroPhase() {
        // Every tick forces actor 0 into state 1000, unless it is in state 10 or 11. Those two
        // states are left alone so they are not cut short.
        if (game.actors[0].state != 10 && game.actors[0].state != 11) {
            game.actors[0].state = 1000;
        }
        // stateSlots[0] is the step of this scripted sequence. Each case returns after one tick of
        // work, and timed waits use stateSlots[1] as their counter.
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(6);
                if (game.hero.x > 2 * game.scale) {
                    game.hero.action = 0;
                    stateSlots[0] = 1;
                    game.actors[0].data[10] = 0;
                    game.queueScript(10, 9);
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                soundActive = 1;
                // flags[23] climbs by one per tick and is capped at 8. A value of 7 goes to 8, and
                // 8 goes to 9 and is clamped back to 8.
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.dirtyView = true;
                game.actors[0].y = 16 * game.scale;
                // data[10] steps through the frame list of frames[9], one frame per tick. Once it
                // passes the last index it is set to -1 to mark the animation as done. With 5
                // frames it shows 1..4 and ends on the tick it would reach 5.
                game.actors[0].data[10]++;
                if (game.actors[0].data[10] > game.frames[9].length - 1) {
                    game.actors[0].data[10] = -1;
                    stateSlots[0] = 2;
                    game.actors[0].state = 1000;
                    game.actors[0].action = 0;
                    soundActive = 0;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.actors[0].y = 16 * game.scale;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.queueScript(10, 10);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.busy || !GameEngine.waitFrames(stateSlots, 1, 6)) {
                    return;
                }
                // Spawns the same effect once on each of layers 0, 1 and 2. layer is reset to 0
                // afterwards so that later spawns land on the default layer.
                game.layer = 0;
                game.spawnEffect(1, game.actors[0], 4, 0, 0);
                game.layer = 1;
                game.spawnEffect(1, game.actors[0], 4, 0, 0);
                game.layer = 2;
                game.spawnEffect(1, game.actors[0], 4, 0, 0);
                game.layer = 0;
                stateSlots[0] = 5;
                return;
            case 5:
                // Waits for actor 0 to reach action 4 or 12, then switches it to action 5.
                if (game.actors[0].action == 4 || game.actors[0].action == 12) {
                    game.actors[0].action = 5;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.npcs[0].facing = 1;
                    game.npcs[0].y = game.groundY;
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.npcs[0].y = game.groundY;
                    game.spawnEffect(0, game.npcs[0], 5, 0, 6);
                    game.spawnEffect(0, game.npcs[0], 5, 0, 6);
                    game.spawnEffect(0, game.npcs[0], 5, 0, 6);
                    stateSlots[0] = 8;
                    return;
                }
                return;
            case 8:
                game.npcs[0].y += 6;
                if (game.npcs[0].y >= 13 * game.scale) {
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.queueScript(10, 11);
                    game.actors[0].data[10] = 0;
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.busy) {
                    return;
                }
                soundActive = 1;
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.dirtyView = true;
                game.actors[0].data[10]++;
                if (game.actors[0].data[10] > game.frames[9].length - 1) {
                    game.actors[0].data[10] = -1;
                    stateSlots[0] = 11;
                    soundActive = 0;
                    return;
                }
                return;
            case 11:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.actors[0].health = 10;
                    game.actors[0].state = 1000;
                    game.actors[0].action = 0;
                    stateSlots[0] = 12;
                    return;
                }
                return;
            case 12:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.actors[0].action = 16;
                    game.spawnEffect(0, game.actors[0], 9, 0, 0);
                    // Effect 0 is aimed at the npc's position as it is at spawn time.
                    game.effects[0].data[1] = game.npcs[0].x;
                    game.effects[0].data[2] = game.npcs[0].y;
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                // The step ends once the effect is at or left of the npc plus 20, and at or above
                // it.
                if (game.effects[0].x <= game.npcs[0].x + 20
                        && game.effects[0].y <= game.npcs[0].y) {
                    game.npcs[0].action = 4;
                    stateSlots[0] = 14;
                    return;
                }
                return;
            case 14:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.queueScript(10, 12);
                    stateSlots[0] = 15;
                    return;
                }
                return;
            case 15:
                if (game.busy) {
                    return;
                }
                game.npcs[0].action = 0;
                game.npcs[0].updatePart(3);
                game.npcs[0].updatePart(4);
                game.npcs[0].updatePart(5);
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    // Jumps out of the numeric order, to 37. It then goes 37 to 38 to 16, and
                    // returns to 17 after that.
                    stateSlots[0] = 37;
                    return;
                }
                return;
            case 16:
                // flags[21] is set to 1 in step 38. This step waits until something else clears
                // it, and also waits for the counter.
                if (game.flags[21] != 0 || !GameEngine.waitFrames(stateSlots, 1, 12)) {
                    return;
                }
                game.queueScript(10, 13);
                stateSlots[0] = 17;
                return;
            case 17:
                if (game.busy) {
                    return;
                }
                game.setFrame(0, 7, 1, -1, 1);
                game.setFrame(1, 9, 1, -1, 1);
                game.flagTable[29] = 2;
                game.queueScript(10, 14);
                stateSlots[0] = 18;
                return;
            case 18:
                if (game.busy) {
                    return;
                }
                for (int i = 0; i < game.effects.length; i++) {
                    game.effects[i].visible = 0;
                }
                game.timerA = 200;
                game.timerB = 0;
                game.setCamera(0, 4 * game.scale, 17 * game.scale, 0);
                stateSlots[0] = 19;
                return;
            case 19:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.hero.action = 6;
                    stateSlots[0] = 20;
                    return;
                }
                return;
            case 20:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    // Slot 0 is dropped before the new scene loads.
                    game.slots[0] = null;
                    stateSlots[0] = 21;
                    game.loadScene(200, 1, game.tileMap);
                    game.texts = null;
                    return;
                }
                return;
            case 21:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.hero.action = 0;
                    game.queueScript(10, 15);
                    stateSlots[0] = 22;
                    return;
                }
                return;
            case 22:
                if (game.busy) {
                    return;
                }
                // Skips ahead to 31. Steps 23 to 29 are reached later, from step 36.
                stateSlots[0] = 31;
                return;
            case 23:
                if (game.textBusy) {
                    return;
                }
                game.stats.x = 0;
                game.stats.y = 0;
                game.flags[50] = 1;
                game.flags[25]++;
                if (game.flags[25] > 20) {
                    stateSlots[0] = 24;
                    // Once the counter passes 20, the scene is repositioned and the counter starts
                    // counting back down in step 24.
                    game.npcs[0].y = 11 * game.scale;
                    game.hero.x = 2 * game.scale;
                    game.scrollX = 0;
                    game.hero.facing = 1;
                    return;
                }
                return;
            case 24:
                game.flags[25]--;
                // The counter must go below zero here, not just reach zero.
                if (game.flags[25] < 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 25;
                    return;
                }
                return;
            case 25:
                if (GameEngine.waitFrames(stateSlots, 1, 7)) {
                    game.queueScript(10, 17);
                    stateSlots[0] = 26;
                    return;
                }
                return;
            case 26:
                if (game.busy) {
                    return;
                }
                game.hero.facing = 0;
                if (GameEngine.waitFrames(stateSlots, 1, 7)) {
                    game.queueScript(10, 18);
                    stateSlots[0] = 27;
                    return;
                }
                return;
            case 27:
                if (game.busy) {
                    return;
                }
                game.hero.facing = 1;
                if (GameEngine.waitFrames(stateSlots, 1, 7)) {
                    game.queueScript(10, 19);
                    stateSlots[0] = 28;
                    return;
                }
                return;
            case 28:
                if (game.busy) {
                    return;
                }
                game.npcs[0].action = 6;
                if (GameEngine.waitFrames(stateSlots, 1, 7)) {
                    game.npcs[0].y = 1000;
                    stateSlots[0] = 29;
                    return;
                }
                return;
            case 29:
                // Called every tick while in this step. Each call sets stateSlots[0] to 30 again
                // and raises the redraw and pending flags.
                setPendingAction(30, 30);
                return;
            case 31:
                if (game.busy || !GameEngine.waitFrames(stateSlots, 1, 7)) {
                    return;
                }
                game.queueScript(10, 20);
                stateSlots[0] = 32;
                return;
            case 32:
                if (game.busy) {
                    return;
                }
                game.timerA = 152;
                game.timerB = 0;
                game.setCamera(0, 4 * game.scale, 17 * game.scale, 0);
                stateSlots[0] = 33;
                return;
            case 33:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.hero.action = 6;
                    stateSlots[0] = 34;
                    return;
                }
                return;
            case 34:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.slots[0] = null;
                    stateSlots[0] = 35;
                    game.loadScene(152, 1, game.tileMapAlt);
                    return;
                }
                return;
            case 35:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.hero.action = 0;
                    game.queueScript(10, 21);
                    stateSlots[0] = 36;
                    return;
                }
                return;
            case 36:
                if (game.busy) {
                    return;
                }
                // Sets the step to 23 before handing control back. The next run of this phase
                // resumes there.
                stateSlots[0] = 23;
                game.stageKind = 13;
                game.hud.stage = game.stageKind;
                game.hud.refresh();
                game.cameraLocked = false;
                game.flags[51] = 0;
                game.bossHealth = 100000;
                game.actors[0].health = 100000;
                // Integer division splits the boss total into three equal parts. With 100000 each
                // part is 33333, so the three add up to 99999, not 100000.
                game.part1Health = game.bossHealth / 3;
                game.part2Health = game.bossHealth / 3;
                game.part3Health = game.bossHealth / 3;
                game.actors[0].attackStrength = 30;
                game.actors[0].state = 1;
                game.actors[0].action = 0;
                game.npcs[0].y = 10000;
                game.spawnTimer = 0;
                game.queueScript(10, 22);
                game.needsRedraw = true;
                // Marks the scripted intro as complete.
                finished = 1;
                return;
            case 37:
                if (game.busy) {
                    return;
                }
                game.npcs[0].action = 0;
                game.npcs[0].updatePart(3);
                game.npcs[0].updatePart(4);
                game.npcs[0].updatePart(5);
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    stateSlots[0] = 38;
                    return;
                }
                return;
            case 38:
                if (game.busy) {
                    return;
                }
                game.npcs[0].action = 0;
                game.npcs[0].updatePart(3);
                game.npcs[0].updatePart(4);
                game.npcs[0].updatePart(5);
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    stateSlots[0] = 16;
                    game.flags[21] = 1;
                    game.eventFlag = 1;
                    return;
                }
                return;
        }
    }

    public final void runRetreatPhase() {
        for (int i = 0; i < game.actors.length; i++) {
            // Every tick forces all actors into state 1000, except those in state 10 or 11.
            if (game.actors[i].state != 10 && game.actors[i].state != 11) {
                game.actors[i].state = 1000;
            }
        }
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(6);
                if (game.hero.x >= 4 * game.scale) {
                    game.hero.action = 0;
                    game.queueScript(11, 3);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy || !GameEngine.waitFrames(stateSlots, 1, 6)) {
                    return;
                }
                game.stageKind = 13;
                game.cameraLocked = false;
                game.flags[51] = 0;
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].state = 1;
                }
                stateSlots[0] = 2;
                return;
            case 2:
                for (int i = 0; i < game.effects.length; i++) {
                    game.effects[i].visible = 0;
                }
                stateSlots[1]++;
                // A fixed 12-tick delay on stateSlots[1]. It is not reset here, so the wait only
                // happens the first time through.
                if (stateSlots[1] < 12) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // The shift doubles the counter, so this test is flags[25] >= 20. It holds on the
                // 20th tick after the counter starts from 0.
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[0] = 3;
                    game.npcs[0].x = 13 * game.scale;
                    game.hero.x = 9 * game.scale;
                    game.hero.facing = 1;
                    // Clears the counter that step 2 used, so the next waitFrames starts from
                    // zero.
                    stateSlots[1] = 0;
                    game.shake.run();
                    return;
                }
                return;
            case 3:
                game.flags[25]--;
                if (game.flags[25] <= 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(11, 4);
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.busy) {
                    return;
                }
                game.timerA = 200;
                game.timerB = 0;
                game.setCamera(0, 12 * game.scale, 16 * game.scale, 0);
                stateSlots[0] = 6;
                // Frees the tile and resets its unit only when isTileFree agrees. Unit 0 is
                // activated in either case.
                if (game.isTileFree(game.tileMap[1][1], 1, game.tileMap[1][3], game.tileMap)) {
                    GameEngine.clearTile(game.tileMap[1][3], game.tileMap);
                    game.units[game.tileMap[1][3]].reset();
                    game.units[game.tileMap[1][3]].slot = 0;
                }
                game.units[0].active = true;
                // The old image is released before the new one loads, so both are never held at
                // once.
                game.background = null;
                // The path is built from the HUD name of unit 0's kind.
                game.background = ImageLoader.load(new StringBuffer().append("/wq/").append(game.hud.names[game.units[0].kind]).toString());
                game.curBg = game.units[0].bgIndex;
                // Both foreground and glow slots 0 and 1 are cleared, so only the slot for curBg
                // is loaded again.
                game.fgImages[0] = null;
                game.glowImages[0] = null;
                game.fgImages[1] = null;
                game.glowImages[1] = null;
                game.fgImages[game.curBg] = ImageLoader.load(new StringBuffer().append("/guang").append(game.curBg).toString());
                game.glowImages[game.curBg] = ImageLoader.load(new StringBuffer().append("/eguang").append(game.curBg).toString());
                game.hud.page = 0;
                game.loadMap(0, 0, -1);
                game.refreshView();
                game.applyStage(0);
                // The mode is set to 1 before cursor and frame changes, then to 2. The order is
                // kept as is.
                game.hud.setMode(1);
                game.setFrame(1, -1, 0, -1, 0);
                game.hud.cursor = -1;
                game.hud.setMode(2);
                return;
            case 6:
                if (GameEngine.waitFrames(stateSlots, 1, 5)) {
                    game.npcs[0].action = 6;
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (GameEngine.waitFrames(stateSlots, 1, 5)) {
                    game.slots[0] = null;
                    stateSlots[0] = 8;
                    // The message is only shown when sound is on, but the step advances either
                    // way.
                    if (!game.muted) {
                        game.hud.showMessage("\u6b66\u5668,\u5366\u8c61\u88ab\u82e5\u53f6\u62ff\u8d70", 1);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                game.npcs[0].action = 2;
                game.npcs[0].facing = 1;
                // The rise per tick is 35 - 5*k, where k is stateSlots[2]. For k = 0..6 it lifts
                // 35, 30, ... 5, which is 140 in total. At k = 7 it lifts 0, and from k = 8 the
                // term goes negative so the npc falls 5, 10, ... per tick.
                game.npcs[0].y -= 35 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcs[0].x += 3;
                // Landing needs both conditions. k > 7 keeps the check off during the climb, and
                // the y test then snaps the npc to 11*scale so it never ends up below the ground
                // line.
                if (stateSlots[2] > 7 && game.npcs[0].y > 11 * game.scale) {
                    game.npcs[0].y = 11 * game.scale;
                    game.npcs[0].action = 3;
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.npcs[0].facing = 0;
                    game.queueScript(11, 5);
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.busy) {
                    return;
                }
                game.playSfx(1);
                stateSlots[0] = 11;
                return;
            case 11:
                // Holds here until the sound effect started in the previous step has finished.
                if (game.sfxBusy) {
                    return;
                }
                game.queueScript(11, 6);
                stateSlots[0] = 12;
                return;
            case 12:
                if (game.busy) {
                    return;
                }
                game.hero.action = 6;
                stateSlots[0] = 13;
                return;
            case 13:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.queueScript(11, 7);
                    stateSlots[0] = 14;
                    stateSlots[2] = 0;
                    return;
                }
                return;
            case 14:
                if (game.busy) {
                    return;
                }
                game.npcs[0].facing = 1;
                game.npcs[0].action = 2;
                // This is the same arc as the earlier hop, with stateSlots[2] reset to 0 in step
                // 13. The horizontal speed here is 7 per tick instead of 3.
                game.npcs[0].y -= 35 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcs[0].x += 7;
                // At k = 9 the npc has risen 140 and fallen 5+10 from the start. Forcing y to -1
                // here guarantees the exit test below fires on this tick, whatever the starting
                // height.
                if (stateSlots[2] == 9) {
                    game.npcs[0].y = -1;
                }
                // The step only moves on once y is negative, which means the npc is above the top
                // of the screen.
                if (game.npcs[0].y >= 0) {
                    return;
                }
                // play followed at once by stop on channel 0 is kept as is.
                game.sound.play(0);
                game.sound.stop(0);
                if (!game.muted) {
                    game.hud.showMessage(game.hud.lines[0], 1);
                    game.hud.lastVoice = 0;
                }
                stateSlots[0] = 15;
                return;
            case 15:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(11, 8);
                    stateSlots[0] = 16;
                    return;
                }
                return;
            case 16:
                setPendingAction(17, 50);
                return;
            default:
                return;
        }
    }

    public final void runSecondPhase() {
        game.actors[0].state = 1000;
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(11, 0);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.hero.step(6);
                if (game.hero.x > 3 * game.scale) {
                    game.hero.action = 0;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(11, 1);
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.busy) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // This is the same doubled comparison, so it passes once flags[25] reaches 20.
                if (game.flags[25] << 1 >= 40) {
                    game.mainStep = 6;
                    game.stageKind = 2;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.waitFrames(stateSlots, 1, 24)) {
                    game.queueScript(11, 2);
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.busy) {
                    return;
                }
                game.npcs[0].facing = 1;
                game.npcs[0].action = 1;
                game.npcs[0].x += 4;
                // The npc walks right until it is 32 past the right edge of the 320-wide view,
                // which puts it fully off screen.
                if (game.npcs[0].x > game.scrollX + 320 + 32) {
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                setPendingAction(7, 50);
                return;
            default:
                return;
        }
    }

    public final void runThirdPhase() {
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(6);
                if (game.hero.x > 5 * game.scale) {
                    game.sound.stop(4);
                    game.sound.play(5);
                    game.hud.visible[7] = 1;
                    game.hud.activeMenu = 7;
                    game.hero.action = 0;
                    game.queueScript(11, 9);
                    // Goes to step 4 first to show the message, then step 4 sends it to 1.
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.hero.step(6);
                // The hero keeps walking until it is 32 past the right edge of the 320-wide view.
                if (game.hero.x > game.scrollX + 320 + 32) {
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                setPendingAction(3, 50);
                return;
            case 3:
            default:
                return;
            case 4:
                if (game.busy) {
                    return;
                }
                if (!game.muted) {
                    game.hud.showMessage(game.hud.lines[1], 1);
                    game.hud.lastVoice = 1;
                }
                stateSlots[0] = 1;
                return;
        }
    }

    public final void runFourthPhase() {
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(6);
                if (game.hero.x < 12 * game.scale) {
                    game.hero.action = 0;
                    game.queueScript(11, 10);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.npcs[0].facing = 0;
                game.npcs[0].action = 2;
                // The lift per tick is 30 - 5*k, so it is 30, 25, 20 and so on. The step ends as
                // soon as y drops below 40. If the npc starts too low to reach 40 within six
                // ticks, the term turns negative and it sinks instead.
                game.npcs[0].y -= 30 - 5 * stateSlots[2];
                stateSlots[2]++;
                game.npcs[0].x -= 6;
                if (game.npcs[0].y < 40) {
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.sound.stop(5);
                    game.sound.play(6);
                    game.hud.visible[8] = 1;
                    game.hud.activeMenu = 8;
                    game.queueScript(11, 11);
                    // Step 6 shows the message and then moves on to 3.
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 3:
                if (game.busy) {
                    return;
                }
                game.hero.step(6);
                // The hero walks left until it is past x = -64.
                if (game.hero.x < -64) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                setPendingAction(5, 50);
                return;
            case 5:
            default:
                return;
            case 6:
                if (game.busy) {
                    return;
                }
                if (!game.muted) {
                    game.hud.showMessage(game.hud.lines[2], 1);
                    game.hud.lastVoice = 2;
                }
                stateSlots[0] = 3;
                return;
        }
    }

    public final void runBossPhase() {
        if (null != game.actors) {
            for (int i = 0; i < game.actors.length; i++) {
                // The null check guards the loop. Actors in state 10 or 11 keep their state; all
                // others are forced to 1000.
                if (game.actors[i].state != 10 && game.actors[i].state != 11) {
                    game.actors[i].state = 1000;
                }
            }
        }
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(6);
                if (game.hero.x > 3 * game.scale) {
                    game.hero.action = 0;
                    game.queueScript(12, 0);
                    stateSlots[0] = 1;
                    game.actors[mainIndex].state = 1000;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.scrollX += 8;
                // Scrolls 8 per tick and clamps at the right edge, which is levelWidth*scale -
                // 320.
                if (game.scrollX >= game.levelWidth * game.scale - 320) {
                    game.scrollX = game.levelWidth * game.scale - 320;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(12, 1);
                    game.actors[partnerIndex].data[10] = 0;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.busy) {
                    return;
                }
                game.actors[partnerIndex].data[10]++;
                // This is the same frame walk over frames[9], applied to the partner actor, and -1
                // marks it done.
                if (game.actors[partnerIndex].data[10] > game.frames[9].length - 1) {
                    game.actors[partnerIndex].data[10] = -1;
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.actors[partnerIndex].state = 1000;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(12, 2);
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (game.busy) {
                    return;
                }
                game.actors[mainIndex].y -= 8;
                // Lifts 8 per tick until the actor is more than 16 above groundY.
                if (game.actors[mainIndex].y < game.groundY - 16) {
                    game.queueScript(12, 3);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.busy) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // flags[25] << 1 >= 40 is equivalent to flags[25] >= 20.
                if (game.flags[25] << 1 >= 40) {
                    game.flags[50] = 0;
                    game.stageKind = 2;
                    game.mainStep = 18;
                    stateSlots[0] = 8;
                    return;
                }
                return;
            case 8:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(12, 4);
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (game.busy) {
                    return;
                }
                // From here on the script indexes npcs, although mainIndex and partnerIndex were
                // found in actor or npc loops in enterStage.
                game.npcs[partnerIndex].facing = 1;
                game.npcs[partnerIndex].action = 1;
                game.npcs[partnerIndex].x += 6;
                if (game.npcs[partnerIndex].x >= game.scrollX + 320 + 16) {
                    game.queueScript(12, 5);
                    stateSlots[0] = 10;
                    return;
                }
                return;
            case 10:
                if (game.busy) {
                    return;
                }
                game.npcs[mainIndex].y += 6;
                if (game.npcs[mainIndex].y >= 11 * game.scale) {
                    game.sound.stop(8);
                    game.queueScript(12, 6);
                    stateSlots[0] = 11;
                    return;
                }
                return;
            case 11:
                if (game.busy) {
                    return;
                }
                if (!game.muted) {
                    game.hud.showMessage(game.hud.lines[3], 1);
                    game.hud.lastVoice = 3;
                }
                game.npcs[mainIndex].action = 0;
                stateSlots[0] = 12;
                return;
            case 12:
                stateSlots[1]++;
                // A 10-tick delay on stateSlots[1] before the counter starts.
                if (stateSlots[1] < 10) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // flags[25] << 1 >= 40 is equivalent to flags[25] >= 20.
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[1] = 0;
                    game.stageKind = 2;
                    game.mainStep = 45;
                    // phase records how far the boss script has got. It is set to 2 again in
                    // runFinalPhase.
                    phase = 1;
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                stateSlots[1]++;
                // stateSlots[1] keeps counting from the previous step, so this waits for 10 more
                // ticks only if it was reset in between.
                if (stateSlots[1] >= 10) {
                    game.npcs[mainIndex].x += 6;
                    if (game.npcs[mainIndex].x >= 32 * game.scale) {
                        game.queueScript(12, 7);
                        stateSlots[0] = 14;
                        return;
                    }
                    return;
                }
                return;
            case 14:
                if (game.busy) {
                    return;
                }
                game.flags[50] = 1;
                game.flags[25]++;
                // flags[25] << 1 >= 40 is equivalent to flags[25] >= 20. Once it passes, the step
                // index is left at 14, so the same branch runs again on later ticks while the
                // counter stays high.
                if (game.flags[25] << 1 >= 40) {
                    stateSlots[0] = 14;
                    game.hud.visible[11] = 1;
                    game.chapter = 10;
                    game.hud.activeMenu = 11;
                    game.hud.setPanel(1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void runFinalPhase() {
        for (int i = 0; i < game.actors.length; i++) {
            // Every tick forces actors into state 1000, except those in state 10 or 11.
            if (game.actors[i].state != 10 && game.actors[i].state != 11) {
                game.actors[i].state = 1000;
            }
        }
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(12, 9);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.actors[mainIndex].advance(5);
                game.actors[partnerIndex].advance(5);
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.actors[mainIndex].action = 0;
                    game.actors[partnerIndex].action = 0;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(12, 10);
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (game.busy) {
                    return;
                }
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].advance(5);
                }
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].advance(5);
                }
                setPendingAction(5, 50);
                // Called every tick in step 4. The pending action moves the step to 5.
                phase = 2;
                return;
            case 5:
                stateSlots[1]++;
                // After 4 ticks the hero switches to action 5 and stays in it. All actors keep
                // advancing every tick.
                if (stateSlots[1] > 4) {
                    game.hero.action = 5;
                }
                for (int i = 0; i < game.actors.length; i++) {
                    game.actors[i].advance(5);
                }
                return;
            default:
                return;
        }
    }

    public final void runExitPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(12, 11);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.timerA = 183;
                game.timerB = 0;
                game.setCamera(0, 34 * game.scale, 16 * game.scale, 0);
                stateSlots[0] = 2;
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.hero.action = 6;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.slots[0] = null;
                    game.loadScene(183, 1, game.tileMap);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(12, 12);
                    game.hero.action = 0;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (game.busy) {
                    return;
                }
                game.hero.facing = 0;
                game.scrollX -= 8;
                game.npcs[mainIndex].x += 4;
                game.npcs[mainIndex].action = 1;
                // Scrolls left 8 per tick but never more than 106 left of the npc, and never below
                // 0.
                if (game.scrollX <= game.npcs[mainIndex].x - 106) {
                    game.scrollX = game.npcs[mainIndex].x - 106;
                }
                if (game.scrollX < 0) {
                    game.scrollX = 0;
                }
                // The npc stops once it reaches 29*scale.
                if (game.npcs[mainIndex].x >= 29 * game.scale) {
                    game.npcs[mainIndex].action = 0;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.sound.stop(4);
                    game.queueScript(12, 13);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.busy) {
                    return;
                }
                game.npcs[mainIndex].x += 4;
                game.npcs[mainIndex].action = 1;
                if (game.npcs[mainIndex].x >= game.scrollX + 320 + 16) {
                    stateSlots[0] = 8;
                    game.hud.visible[15] = 1;
                    game.hud.activeMenu = 15;
                    game.stageKind = 13;
                    game.cameraLocked = false;
                    game.flags[51] = 0;
                    // The npc is moved to spawnX + 40 once the scene hands back control.
                    game.npcs[mainIndex].x = game.spawnX + 40;
                    return;
                }
                return;
            case 8:
            default:
                return;
        }
    }

    public final void runTransitionPhase() {
        switch (stateSlots[0]) {
            case 0:
                game.hero.step(7);
                // The camera follows the hero with the hero at 160, the middle of a 320-wide view,
                // clamped at 0.
                game.scrollX = game.hero.x - 160;
                if (game.scrollX < 0) {
                    game.scrollX = 0;
                }
                if (game.hero.x >= 15 * game.scale) {
                    game.hero.action = 0;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(12, 14);
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (game.busy) {
                    return;
                }
                game.npcs[mainIndex].y = 1000;
                game.sound.stop(10);
                game.hud.visible[17] = 1;
                game.hud.activeMenu = 17;
                if (!game.muted) {
                    game.hud.showMessage(game.hud.lines[5], 1);
                    game.hud.lastVoice = 5;
                }
                game.stageKind = 13;
                game.cameraLocked = false;
                game.flags[51] = 0;
                return;
            default:
                return;
        }
    }

    public final void runCleanupPhase() {
        switch (stateSlots[0]) {
            case 0:
                game.flags[25]--;
                if (game.flags[25] <= 0) {
                    game.flags[50] = 0;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(13, 1);
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (game.busy) {
                    return;
                }
                game.npcs[0].action = 0;
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    stateSlots[0] = 3;
                    // Marks tile flags in rows 3..7 and columns 17..19 as -1, which is 15 cells.
                    for (int i = 3; i <= 7; i++) {
                        for (int j = 17; j < 20; j++) {
                            game.tileFlags[i][j] = -1;
                        }
                    }
                    game.queueScript(13, 2);
                    // All slots are cleared before the next script is queued.
                    for (int i = 0; i < game.slots.length; i++) {
                        game.slots[i] = null;
                    }
                    return;
                }
                return;
            case 3:
                // While the script is busy the hero is held at 17*scale and idle.
                if (game.busy) {
                    game.hero.y = 17 * game.scale;
                    game.hero.action = 0;
                    return;
                }
                stateSlots[1]++;
                // This is an accelerating fall: the k-th tick adds 5*k. Over the 21 ticks up to k
                // = 21 that is 5*(1+...+21) = 1155 in total.
                game.npcs[0].y += 5 * stateSlots[1];
                if (stateSlots[1] > 20) {
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                game.flags[50] = 1;
                game.flags[25]++;
                // Once the counter passes 20 the main step is set to 79. The step index itself
                // does not change here.
                if (game.flags[25] > 20) {
                    game.stageKind = 2;
                    game.mainStep = 79;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void runEndingPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(13, 3);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (game.busy || !GameEngine.waitFrames(stateSlots, 1, 8)) {
                    return;
                }
                game.hero.facing = 0;
                stateSlots[0] = 2;
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.hero.facing = 1;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.sound.stop(11);
                    game.hud.visible[18] = 1;
                    game.chapter = 18;
                    game.hud.activeMenu = 19;
                    if (!game.muted) {
                        game.hud.showMessage(game.hud.lines[6], 1);
                        game.hud.lastVoice = 6;
                    }
                    game.queueScript(13, 4);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.busy) {
                    return;
                }
                setPendingAction(5, 50);
                return;
            default:
                return;
        }
    }

    public final void runCombatPhase() {
        if (game.mainStep == 40) {
            // A single-pass loop. It only affects actor 0, and only when mainStep is 40.
            for (int i = 0; i <= 0; i++) {
                if (game.actors[0].state != 11 && game.actors[0].state != 10) {
                    game.actors[0].state = 1000;
                }
            }
        }
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(13, 5);
                    stateSlots[0] = 1;
                    game.actors[mainIndex].data[10] = 0;
                    return;
                }
                return;
            case 1:
                if (game.busy) {
                    return;
                }
                game.actors[mainIndex].y = 17 * game.scale;
                game.actors[mainIndex].data[10]++;
                // This frame walk pins y to 17*scale on every tick while it runs.
                if (game.actors[mainIndex].data[10] > game.frames[9].length - 1) {
                    game.actors[mainIndex].data[10] = -1;
                    game.actors[mainIndex].state = 1000;
                    stateSlots[0] = 2;
                    return;
                }
                return;
            case 2:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.actors[mainIndex].y = 17 * game.scale;
                    stateSlots[0] = 3;
                    return;
                }
                return;
            case 3:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(13, 6);
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.busy) {
                    return;
                }
                game.actors[mainIndex].action = 16;
                game.actors[mainIndex].updatePart(0);
                if (GameEngine.waitFrames(stateSlots, 1, 5)) {
                    game.actors[partnerIndex].action = 5;
                    stateSlots[0] = 5;
                    return;
                }
                return;
            case 5:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.actors[mainIndex].state = 1;
                    game.actors[mainIndex].action = 0;
                    game.timerA = 200;
                    game.timerB = 0;
                    game.setCamera(0, 7 * game.scale, 10 * game.scale, 0);
                    // This assumes slot 0 was loaded by setCamera above. It writes 7*scale into
                    // its second entry.
                    game.slots[0][1] = 7 * game.scale;
                    stateSlots[0] = 6;
                    return;
                }
                return;
            case 6:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.actors[mainIndex].action = 0;
                    game.queueScript(13, 7);
                    stateSlots[0] = 7;
                    return;
                }
                return;
            case 7:
                if (game.busy || !GameEngine.waitFrames(stateSlots, 1, 12)) {
                    return;
                }
                game.stageKind = 13;
                game.actors[mainIndex].state = 1;
                game.cameraLocked = false;
                game.flags[51] = 0;
                stateSlots[0] = 8;
                return;
            case 8:
                if (GameEngine.waitFrames(stateSlots, 1, 8)) {
                    game.queueScript(13, 8);
                    stateSlots[0] = 9;
                    return;
                }
                return;
            case 9:
                if (game.busy) {
                    return;
                }
                game.npcs[mainIndex].x -= 4;
                // The main npc walks left and is clamped at 9*scale. The partner only starts
                // moving after that clamp.
                if (game.npcs[mainIndex].x < 9 * game.scale) {
                    game.npcs[mainIndex].x = 9 * game.scale;
                    game.npcs[partnerIndex].x += 6;
                    game.npcs[partnerIndex].action = 1;
                    if (game.npcs[partnerIndex].x >= 4 * game.scale) {
                        game.npcs[partnerIndex].action = 0;
                        stateSlots[0] = 10;
                        return;
                    }
                    return;
                }
                return;
            case 10:
                if (GameEngine.waitFrames(stateSlots, 1, 6)) {
                    game.queueScript(13, 9);
                    stateSlots[0] = 11;
                    return;
                }
                return;
            case 11:
                if (game.busy) {
                    return;
                }
                game.npcs[mainIndex].action = 0;
                stateSlots[0] = 12;
                return;
            case 12:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(13, 10);
                    stateSlots[0] = 13;
                    return;
                }
                return;
            case 13:
                if (game.busy) {
                    return;
                }
                game.hero.step(6);
                game.npcs[partnerIndex].x += 6;
                game.npcs[partnerIndex].action = 1;
                if (game.npcs[partnerIndex].x >= game.scrollX + 320 + 16) {
                    stateSlots[0] = 14;
                    return;
                }
                return;
            case 14:
                setPendingAction(15, 50);
                return;
            default:
                return;
        }
    }

    public final void runWaitPhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.queueScript(13, 11);
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                if (!game.busy) {
                    game.hero.step(6);
                    game.npcs[mainIndex].x += 6;
                    game.npcs[mainIndex].action = 1;
                    if (game.npcs[mainIndex].x >= game.scrollX + 320 + 16) {
                        stateSlots[0] = 2;
                    }
                }
                // lastVoice is set to 7 on every tick of this step when sound is on, whether or
                // not the walk is still running.
                if (game.muted) {
                    return;
                }
                game.hud.lastVoice = 7;
                return;
            case 2:
                setPendingAction(3, 50);
                return;
            default:
                return;
        }
    }

    public final void runDialoguePhase() {
        switch (stateSlots[0]) {
            case 0:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    // -1 holds the frame walk idle during the wait. It is set to 0 in the next
                    // step, so the first shown frame is 1.
                    game.npcs[mainIndex].data[10] = -1;
                    stateSlots[0] = 1;
                    return;
                }
                return;
            case 1:
                game.npcs[mainIndex].data[10] = 0;
                stateSlots[0] = 2;
                // Input and HUD stay locked during the frame walk and are released in step 3.
                game.inputLocked = true;
                game.hudLocked = true;
                return;
            case 2:
                if (game.busy) {
                    return;
                }
                soundActive = 1;
                // This uses the same capped counter as the intro: flags[23] never stays above 8
                // after this step.
                game.flags[23]++;
                if (game.flags[23] > 7) {
                    game.flags[23] = 8;
                }
                game.dirtyView = true;
                game.npcs[mainIndex].data[10]++;
                // This is the same frame walk over frames[9], on an npc. The npc is only made
                // visible once the walk finishes.
                if (game.npcs[mainIndex].data[10] > game.frames[9].length - 1) {
                    game.npcs[mainIndex].data[10] = -1;
                    stateSlots[0] = 3;
                    game.npcs[mainIndex].visible = 1;
                    game.npcs[mainIndex].action = 0;
                    soundActive = 0;
                    return;
                }
                return;
            case 3:
                if (GameEngine.waitFrames(stateSlots, 1, 12)) {
                    game.inputLocked = false;
                    game.hudLocked = false;
                    // The extra script plays only once. storyFlags[13] guards it, and it only
                    // plays when the next main step is 51.
                    if (game.storyFlags[13] == 0 && game.mainStep + 1 == 51) {
                        game.storyFlags[13] = 1;
                        game.queueScript(10, 23);
                    }
                    stateSlots[0] = 4;
                    return;
                }
                return;
            case 4:
                if (game.busy) {
                    return;
                }
                // Hands control back to the game. stateSlots[0] stays at 4, so this runs on every
                // later tick.
                game.stageKind = 13;
                game.cameraLocked = false;
                game.flags[51] = 0;
                return;
            default:
                return;
        }
    }
}
