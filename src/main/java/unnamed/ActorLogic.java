/*
 * Drives an actor's scene groups through GameWorld: static helpers set up its pose, shift its
 * animation offset forward or back, turn and flip it, and the instance update method advances a
 * multi-phase attack by one frame. Every method reads and writes fields on the Actor passed in and
 * caches world positions in bodyPos, headPos and position after each transform, so that
 * EffectManager lookups made afterwards see current coordinates. Movement and turning apply a
 * step, test it against EffectManager lookups and undo it when blocked. An attack is begun by
 * startAttack, which sets phase, animOffset and attacking; update is then called once per frame,
 * and its cleanup block resets the pose and may start the actor again.
 */
package unnamed;

// Movement, turning and attack-state logic for an Actor
public final class ActorLogic {
   /**
    * Holds the most recently constructed ActorLogic; each new construction overwrites it.
    */
   public static ActorLogic instance;

   public ActorLogic() {
      ActorLogic.instance = this;
   }

   /**
    * Samples depth twice, before and after the fixed animOffset of 400. startDepth keeps the first
    * value and baseDepth the second.
    */
   public static void setupPose(Actor who, boolean useLock) {
      // getOffsetBetween writes bodyGroup's offset relative to root into tempVector, and index 2
      // is the depth component read on the next line.
      GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.tempVector);
      who.startDepth = who.tempVector[2];
      who.animOffset = 400;
      // 400 / 100 gives shiftLevel 4.
      who.shiftLevel = who.animOffset / 100;
      // Posing root at offset 400 before the second sample makes baseDepth the depth at the
      // highest offset that shiftPosition allows.
      GameWorld.animateGroup(who.root, who.animOffset);
      GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.tempVector);
      who.baseDepth = who.tempVector[2];
      // Starting depthZ at baseDepth makes the first turnSpeed equal baseTurnSpeed.
      who.depthZ = who.baseDepth;
      // With useLock the current world positions of body and head are cached. Without it, root is
      // moved to the cached headPos and rotated by heading, so both must already hold meaningful
      // values.
      if (useLock) {
         GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
      } else {
         GameWorld.setGroupTranslation(who.root, who.headPos[0], who.headPos[1], who.headPos[2]);
         GameWorld.instance.rotateGroup(who.root, who.heading);
      }
   }

   /**
    * Undoes a partial flip. Any flipAngle other than 0 or 180 is rotated back out of bodyGroup and
    * reset to 0, while a completed flip at 180 stays in place. For example, 90 left by startFlip
    * is rotated by -90 and becomes 0.
    */
   public static void settleRotation(Actor who) {
      if (who.flipAngle != 0.0F && who.flipAngle != 180.0F) {
         GameWorld.instance.rotateGroup(who.bodyGroup, -who.flipAngle);
         who.flipAngle = 0.0F;
      }
   }

   /**
    * Rotates bodyGroup a quarter turn and records the angle so settleRotation can undo it. For
    * example, side true with flipped false gives 90, and side true with flipped true gives -90.
    */
   public static void startFlip(Actor who, boolean side) {
      if (side ^ who.flipped) {
         who.flipAngle = 90.0F;
      } else {
         who.flipAngle = -90.0F;
      }

      GameWorld.instance.rotateGroup(who.bodyGroup, who.flipAngle);
   }

   public static void startAttack(Actor who) {
      // The body and head world positions cached here are the anchors that update uses to re-place
      // root in each phase.
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
      GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
      // Actors with skipsFirstHalf begin in phase 4.
      if (who.skipsFirstHalf) {
         who.animOffset = 9000;
         who.phase = 4;
         if (who.isPlayer) {
            who.setRenderState(0);
         }
      } else {
         // For example, shiftLevel 4 gives animOffset 2500 for phase 0.
         who.animOffset = who.shiftLevel * 500 + 500;
         who.phase = 0;
      }

      // attacking must be true, or the first update call would go straight to the cleanup block at
      // the end.
      who.phaseTimer = 0;
      who.attacking = true;
   }

   /**
    * Moves the animation offset by one frame's worth in the direction of step. It returns true
    * only after a successful move or a bounce. It returns false when moveSpeed is not positive,
    * when the offset was clamped at 400, when it was clamped at 0 without canBounce, or when the
    * move was blocked.
    */
   public static boolean shiftPosition(Actor who, int step) {
      if (who.moveSpeed > 0.0F) {
         // animOffset moves one unit per unit of frameDelta, so a 16 ms frame changes it by 16. A
         // positive step lowers it.
         who.animOffset = (int) (who.animOffset + ((step > 0) ? -100 : 100) * 10 * GameLoop.frameDelta / 1000L);
         // Clamping keeps the offset in 0 to 400 and shiftLevel in 0 to 4. The clamped value is
         // stored, but root is not re-posed in either clamp branch.
         if (who.animOffset > 400) {
            who.animOffset = 400;
            who.shiftLevel = who.animOffset / 100;
         } else if (who.animOffset < 0) {
            who.animOffset = 0;
            who.shiftLevel = who.animOffset / 100;
            if (who.canBounce) {
               // bounce is 0.5 units per second of frameDelta, so a 16 ms frame gives 0.008.
               float bounce = 0.5F * GameLoop.frameDelta / 1000.0F;
               // The head is lowered by bounce only long enough to read its world position into
               // position, then raised back.
               who.headGroup.translate(0.0F, -bounce, 0.0F);
               GameWorld.instance.getWorldOffset(who.headGroup, who.position);
               who.headGroup.translate(0.0F, bounce, 0.0F);
               // root is placed at the sampled x and z with y 0, and headPos is then refreshed
               // from the new placement.
               GameWorld.setGroupTranslation(who.root, who.position[0], 0.0F, who.position[2]);
               GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
               // Reaching animOffset 0 with canBounce marks the actor bounced.
               who.bounced = true;
               return true;
            }
         } else {
            // root's translation is saved so it can be written back after each animateGroup call,
            // which keeps root's placement while only the pose changes.
            GameWorld.getGroupTranslation(who.root, who.tempVector);
            // The candidate animOffset is applied before the collision checks so they test the new
            // position.
            GameWorld.animateGroup(who.root, who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            GameWorld.setGroupTranslation(who.root, who.tempVector[0], who.tempVector[1], who.tempVector[2]);
            // A non-null result from any of the three lookups counts as blocked.
            if (EffectManager.instance.findHitPlayer(who) != null || EffectManager.instance.findContactPlayer(who) != null || EffectManager.instance.findZoneAt(who) != null) {
               // blocked: undo the step
               who.animOffset = (int) (who.animOffset + ((step > 0) ? 100 : -100) * 10 * GameLoop.frameDelta / 1000L);
               GameWorld.animateGroup(who.root, who.animOffset);
               who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
               GameWorld.setGroupTranslation(who.root, who.tempVector[0], who.tempVector[1], who.tempVector[2]);
            } else {
               // On success the body's world position and depthZ are refreshed from the new pose
               // before turnSpeed is derived.
               GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
               GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.tempVector);
               who.depthZ = who.tempVector[2];
               // turnSpeed is inversely proportional to depth, and depthZ must be nonzero. For
               // example, baseDepth 100 and depthZ 200 give half of baseTurnSpeed.
               who.turnSpeed = who.baseTurnSpeed * who.baseDepth / who.depthZ;
               // Integer division means offsets from 300 to 399 give shiftLevel 3.
               who.shiftLevel = who.animOffset / 100;
               // The bonus lookup runs only after a move that was not blocked.
               who.bonus = EffectManager.instance.findBonusAt(who);
               return true;
            }
         }
      }

      return false;
   }

   public static boolean turn(Actor who, int dir) {
      // The actor rotates only when dir agrees with its facing. A positive dir while unflipped, or
      // a dir of 0 or less while flipped, just sets flipping and returns true. With dir 0 and
      // flipped false, the code rotates by 0.
      if (dir > 0 ^ who.flipped) {
         who.flipping = true;
      } else {
         // The angle is dir times turnSpeed times moveSpeed times frameDelta. For example, dir -1,
         // turnSpeed 0.1, moveSpeed 1 and a 16 ms frame give -1.6 degrees.
         GameWorld.instance.rotateGroup(who.root, dir * who.turnSpeed * who.moveSpeed * GameLoop.frameDelta);
         GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         if (EffectManager.instance.findHitPlayer(who) != null || EffectManager.instance.findContactPlayer(who) != null || EffectManager.instance.findZoneAt(who) != null) {
            // The undo rotates by the same product negated. heading is only updated after the turn
            // passes the checks, so a blocked turn leaves it unchanged.
            GameWorld.instance.rotateGroup(who.root, -dir * who.turnSpeed * who.moveSpeed * GameLoop.frameDelta);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
            return false;
         }

         who.heading += dir * who.turnSpeed * who.moveSpeed * GameLoop.frameDelta;
         // Wrapping happens once in each direction, so 359 plus 3 gives 2. This keeps heading in 0
         // to 360 only while one step is smaller than 360.
         if (who.heading >= 360.0F) {
            who.heading -= 360.0F;
         }

         if (who.heading < 0.0F) {
            who.heading += 360.0F;
         }

         who.bonus = EffectManager.instance.findBonusAt(who);
      }

      return true;
   }

   public static void spinStep(Actor who) {
      // flipAngle and bodyGroup's rotation grow by the same 60 on each call, which keeps the
      // stored angle matching the drawn one.
      who.flipAngle += 60.0F;
      GameWorld.instance.rotateGroup(who.bodyGroup, 60.0F);
      // Starting from 0 or 180, three steps of 60 complete a half turn. For example, 0, 60, 120,
      // 180 toggles flipped and clears flipping.
      if (who.flipAngle == 180.0F || who.flipAngle == 360.0F) {
         // 360 folds back to 0, so between flips flipAngle rests at 0 or 180. For example, 180,
         // 240, 300, 360 ends at 0 and toggles flipped back.
         who.flipAngle = who.flipAngle == 360.0F ? 0.0F : 180.0F;
         who.flipped = !who.flipped;
         who.flipping = false;
      }
   }

   // Advances the attack animation state machine by one frame.
   public final void update(Actor who) {
      // Elapsed time is scaled by attackSpeed and truncated to int each frame.
      who.phaseTimer = (int) (who.phaseTimer + GameLoop.frameDelta * who.attackSpeed);
      // The phase blocks are separate ifs, so a transition made in one block runs the next phase's
      // block in the same call. Phase 0 is the wind-up, played for 400 timer units from the offset
      // that startAttack set.
      if (who.phase == 0) {
         if (who.phaseTimer <= 400) {
            // The animation time is the phase's animOffset plus elapsed time. For example, base
            // 2500 at a timer of 120 gives 2620.
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            // root is anchored at the cached bodyPos x and z with y 0, so the wind-up plays where
            // the attack began.
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
         } else {
            // The excess carries over rather than being dropped. For example, a timer of 430
            // enters phase 1 at 30.
            who.phaseTimer -= 400;
            // blocking selects the 6000 family of offsets instead of the 3000 family for the
            // strike.
            if (who.blocking) {
               who.animOffset = 6000;
            } else {
               who.animOffset = 3000;
            }

            who.phase = 1;
         }
      }

      if (who.phase == 1) {
         // The strike window is 500 units for blocking and non-blocking actors alike.
         if (who.phaseTimer <= 500 && !who.blocking || who.phaseTimer <= 500 && who.blocking) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
            // Three lookups are tried in order: findBlockingPlayer, then findNearbyPlayer, then
            // findZoneNear. The first non-null result decides the reaction. hitTarget is
            // overwritten by each attempt, including with null.
            if ((who.hitTarget = EffectManager.instance.findBlockingPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.hitTarget.headGroup, who.root, who.position);
               // The sign of x in the target's space picks the side. turnSteps then moves by one,
               // and cleanup turns it into a 45 degree step each before resetting it to 0.
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.animOffset = 8000;
                  } else {
                     who.animOffset = 5000;
                  }

                  who.turnSteps--;
               } else {
                  if (who.blocking) {
                     who.animOffset = 8500;
                  } else {
                     who.animOffset = 5500;
                  }

                  who.turnSteps++;
               }

               // phaseTimer restarts at 0, so the phase 3 recoil begins from its first frame in
               // this same call.
               who.phaseTimer = 0;
               who.phase = 3;
               // In mode 2 a hit starts effect 5 for 5000 and zeroes the target's moveSpeed instead
               // of dealing damage.
               if (GameScreen2.gameMode == 2) {
                  who.hitTarget.addItem(5, 5000L);
                  who.hitTarget.moveSpeed = 0.0F;
               }
            } else if ((who.hitTarget = EffectManager.instance.findNearbyPlayer(who)) != null) {
               // A nearby player's side is measured from its bodyGroup, whereas a blocking
               // player's side is measured from its headGroup.
               GameWorld.instance.getOffsetBetween(who.hitTarget.bodyGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.animOffset = 7000;
                  } else {
                     who.animOffset = 4000;
                  }

                  who.turnSteps--;
               } else {
                  if (who.blocking) {
                     who.animOffset = 7500;
                  } else {
                     who.animOffset = 4500;
                  }

                  who.turnSteps++;
               }

               who.phaseTimer = 0;
               who.phase = 3;
               if (GameScreen2.gameMode == 2) {
                  who.hitTarget.addItem(5, 5000L);
                  who.hitTarget.moveSpeed = 0.0F;
               } else {
                  // Damage is 10 times strength, truncated to int. For example, strength 1.5
                  // removes 15 charge.
                  who.hitTarget.chargeLevel = (int) (who.hitTarget.chargeLevel - 10.0F * who.strength);
                  // computeCharge follows each direct change to chargeLevel, and addTrailPoint
                  // receives the same amount that was removed.
                  who.hitTarget.computeCharge();
                  who.hitTarget.addTrailPoint(10.0F * who.strength);
                  who.hitTarget.animating = true;
                  // lastAttacker records this actor on the target after each damaging hit.
                  who.hitTarget.lastAttacker = who;
               }
            } else if ((who.hitZone = EffectManager.instance.findZoneNear(who)) != null) {
               // A zone hit advances the zone once and deflects with the same offsets as a
               // blocking hit: 5000 or 5500, or 8000 or 8500 when blocking. It applies no mode 2
               // effect and no damage.
               who.hitZone.advanceFrame();
               GameWorld.instance.getOffsetBetween(who.hitZone.root, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.animOffset = 8000;
                  } else {
                     who.animOffset = 5000;
                  }

                  who.turnSteps--;
               } else {
                  if (who.blocking) {
                     who.animOffset = 8500;
                  } else {
                     who.animOffset = 5500;
                  }

                  who.turnSteps++;
               }

               who.phaseTimer = 0;
               who.phase = 3;
            }
         } else {
            // When the window closes with no hit, the excess carries over and the follow-through
            // is chosen. Randomized actors draw one of three cases with nextInt(3); others go to
            // phase 2.
            who.phaseTimer -= 500;
            if (who.randomized) {
               switch (GameLoop.random.nextInt(3)) {
                  case 0:
                     // Leaves phase at 1 with attacking false, so cleanup treats this as a first half
                     // ending. A randomized actor then goes straight into phase 4.
                     who.attacking = false;
                     break;
                  case 1:
                     // Cases 1 and 2 reuse the nearby-hit recoil offsets and turn steps without
                     // any target, and they keep the carried-over timer instead of resetting it.
                     who.phase = 3;
                     if (who.blocking) {
                        who.animOffset = 7000;
                        if (who.isPlayer) {
                           who.setRenderState(0);
                        }
                     } else {
                        who.animOffset = 4000;
                     }

                     who.turnSteps--;
                     break;
                  case 2:
                     who.phase = 3;
                     if (who.blocking) {
                        who.animOffset = 7500;
                        if (who.isPlayer) {
                           who.setRenderState(0);
                        }
                     } else {
                        who.animOffset = 4500;
                     }

                     who.turnSteps++;
               }
            } else {
               // Phase 2 is the miss follow-through, with offset 3500, or 6500 when blocking.
               who.phase = 2;
               if (who.blocking) {
                  who.animOffset = 6500;
                  if (who.isPlayer) {
                     who.setRenderState(0);
                  }
               } else {
                  who.animOffset = 3500;
               }
            }

            // An actor that chainsHalves ends the first half as soon as the phase 1 window closes,
            // whatever was chosen above.
            if (who.chainsHalves) {
               who.attacking = false;
            }
         }
      }

      if (who.phase == 2) {
         // The follow-through lasts 400 units whether or not the actor is blocking.
         if (!who.blocking && who.phaseTimer <= 400 || who.blocking && who.phaseTimer <= 400) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
         } else {
            // On completion the pose holds one past the end frame. For example, offset 3500 holds
            // at 3901.
            GameWorld.animateGroup(who.root, 400 + who.animOffset + 1);
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
            // Clearing attacking here lets the cleanup block below run in this same call.
            who.attacking = false;
            if (who.blocking && who.isPlayer) {
               who.setRenderState(2);
            }
         }
      }

      // Phase 3 is the recoil after a contact, a deflection or a random swerve.
      if (who.phase == 3) {
         if (who.phaseTimer <= 400) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
         } else {
            // The pose holds at 400 past the offset, so offset 4000 ends at 4400.
            GameWorld.animateGroup(who.root, 400 + who.animOffset);
            GameWorld.setGroupTranslation(who.root, who.bodyPos[0], 0.0F, who.bodyPos[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
            who.attacking = false;
            if (who.blocking && who.isPlayer) {
               who.setRenderState(2);
            }
         }
      }

      // Phases 4 to 7 are the second half. They anchor root at headPos and refresh bodyPos from
      // the result, the reverse of phases 0 to 3.
      if (who.phase == 4) {
         if (who.phaseTimer <= 500) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            GameWorld.setGroupTranslation(who.root, who.headPos[0], 0.0F, who.headPos[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         } else {
            // The excess carries into phase 5 as in phase 0. For example, 520 becomes 20.
            who.phaseTimer -= 500;
            who.animOffset = 9500;
            who.phase = 5;
         }
      }

      if (who.phase == 5) {
         if (who.phaseTimer <= 500) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
            GameWorld.setGroupTranslation(who.root, who.headPos[0], 0.0F, who.headPos[2]);
            // These are the same three lookups that block movement. Any hit moves to phase 7 with
            // offset 10500 or 11000, chosen by the side the hit comes from.
            if ((who.hitTarget = EffectManager.instance.findHitPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.hitTarget.headGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.animOffset = 10500;
                  who.turnSteps--;
               } else {
                  who.animOffset = 11000;
                  who.turnSteps++;
               }

               who.phaseTimer = 0;
               who.phase = 7;
               if (GameScreen2.gameMode == 2) {
                  who.hitTarget.addItem(5, 5000L);
                  who.hitTarget.moveSpeed = 0.0F;
               }
            } else if ((who.hitTarget = EffectManager.instance.findContactPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.hitTarget.bodyGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.animOffset = 10500;
                  who.turnSteps--;
               } else {
                  who.animOffset = 11000;
                  who.turnSteps++;
               }

               who.phaseTimer = 0;
               who.phase = 7;
               if (GameScreen2.gameMode == 2) {
                  who.hitTarget.addItem(5, 5000L);
                  who.hitTarget.moveSpeed = 0.0F;
               } else {
                  // A contact here removes 5 times strength, half of a first-half contact hit. For
                  // example, strength 2 removes 10.
                  who.hitTarget.chargeLevel = (int) (who.hitTarget.chargeLevel - 5.0F * who.strength);
                  who.hitTarget.computeCharge();
                  who.hitTarget.addTrailPoint(5.0F * who.strength);
                  who.hitTarget.animating = true;
                  who.hitTarget.lastAttacker = who;
               }
            } else if ((who.hitZone = EffectManager.instance.findZoneAt(who)) != null) {
               // A zone hit advances the zone once and recoils without any damage or mode 2
               // effect.
               who.hitZone.advanceFrame();
               GameWorld.instance.getOffsetBetween(who.hitZone.root, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.animOffset = 10500;
                  who.turnSteps--;
               } else {
                  who.animOffset = 11000;
                  who.turnSteps++;
               }

               who.phaseTimer = 0;
               who.phase = 7;
            }
         } else {
            // On timeout, randomized actors draw one of the two phase 7 recoils even with no
            // target, and all other actors go to phase 6.
            who.phaseTimer -= 500;
            if (who.randomized) {
               switch (GameLoop.random.nextInt(2)) {
                  case 0:
                     who.phase = 7;
                     who.animOffset = 10500;
                     who.turnSteps--;
                     break;
                  case 1:
                     who.phase = 7;
                     who.animOffset = 11000;
                     who.turnSteps++;
               }
            } else {
               who.animOffset = 10000;
               who.phase = 6;
               // When a skipsFirstHalf actor's second half times out without a hit, it takes 5
               // times strength itself.
               if (who.skipsFirstHalf) {
                  who.chargeLevel = (int) (who.chargeLevel - 5.0F * who.strength);
                  who.computeCharge();
                  who.addTrailPoint(5.0F * who.strength);
               }
            }
         }
      }

      // Phases 6 and 7 play for 400 units and then clear attacking, with no further lookups.
      if (who.phase == 6) {
         if (who.phaseTimer <= 400) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            GameWorld.setGroupTranslation(who.root, who.headPos[0], 0.0F, who.headPos[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         } else {
            who.attacking = false;
         }
      }

      if (who.phase == 7) {
         if (who.phaseTimer <= 400) {
            GameWorld.animateGroup(who.root, who.phaseTimer + who.animOffset);
            who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
            GameWorld.setGroupTranslation(who.root, who.headPos[0], 0.0F, who.headPos[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         } else {
            who.attacking = false;
         }
      }

      // Cleanup runs in the same call that cleared attacking. It applies the final blow to any foe
      // still nearest, then turns the actor 180 degrees and returns it to animOffset 0.
      if (!who.attacking) {
         // findNearbyPlayer is queried again, so a foe near the actor at the end takes the final
         // blow even if it was already hit during this attack.
         if ((who.hitTarget = EffectManager.instance.findNearbyPlayer(who)) != null) {
            if (GameScreen2.gameMode == 2) {
               who.hitTarget.addItem(5, 5000L);
               who.hitTarget.moveSpeed = 0.0F;
            } else {
               // The final blow scales with strength minus 0.5. For example, strength 1.5 gives
               // 10, and strength 0.5 gives 0.
               who.hitTarget.chargeLevel = (int) (who.hitTarget.chargeLevel - 10.0F * (who.strength - 0.5F));
               who.hitTarget.computeCharge();
               who.hitTarget.addTrailPoint(10.0F * (who.strength - 0.5F));
               who.hitTarget.animating = true;
               who.hitTarget.lastAttacker = who;
            }
         }

         // The offset and shiftLevel go to 0, so the next shiftPosition starts from the low end of
         // its range.
         who.animOffset = 0;
         who.shiftLevel = 0;
         GameWorld.animateGroup(who.root, who.animOffset);
         who.headGroup.setScale(who.headScale, who.headScale, who.headScale);
         GameWorld.setGroupTranslation(who.root, who.headPos[0], 0.0F, who.headPos[2]);
         // heading gains 180 to match the half turn of root below, wrapped once into 0 to 360.
         who.heading += 180.0F;
         if (who.heading >= 360.0F) {
            who.heading -= 360.0F;
         }

         GameWorld.instance.rotateGroup(who.root, 180.0F);
         // The turnSteps gathered during the attack are applied at 45 degrees each. For example,
         // -2 turns root by -90.
         if (who.turnSteps != 0) {
            GameWorld.instance.rotateGroup(who.root, who.turnSteps * 45);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
            who.turnSteps = 0;
         }

         // Plain actors always flip on finishing. Chaining or randomized actors flip only when
         // finishing the first half (phase below 4). skipsFirstHalf actors that are neither never
         // flip here.
         if (!who.chainsHalves && !who.randomized && !who.skipsFirstHalf || (who.chainsHalves || who.randomized) && who.phase < 4) {
            // flipAngle toggles between 0 and 180 to track the half turn given to bodyGroup.
            if (who.flipAngle == 180.0F) {
               who.flipAngle = 0.0F;
            } else {
               who.flipAngle = 180.0F;
            }

            GameWorld.instance.rotateGroup(who.bodyGroup, 180.0F);
            who.flipped = !who.flipped;
         }

         // The body position, depthZ and turnSpeed are recomputed because the reset and the
         // rotations changed the pose, as on the success path of shiftPosition.
         GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
         GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.tempVector);
         who.depthZ = who.tempVector[2];
         who.turnSpeed = who.baseTurnSpeed * who.baseDepth / who.depthZ;
         if (who.skipsFirstHalf && who.isPlayer) {
            who.setRenderState(1);
         }

         // An actor that chainsHalves and finishes the first half restarts at once in phase 4.
         // This chains the first half into the second half.
         if (who.chainsHalves) {
            if (who.phase < 4) {
               who.attacking = true;
               who.phase = 4;
               who.animOffset = 9000;
               who.phaseTimer = 0;
               GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
               if (who.isPlayer) {
                  who.setRenderState(0);
               }
            } else if (who.bodyReach > 1.0F && who.isPlayer) {
               who.setRenderState(3);
            } else if (who.blocking && who.isPlayer) {
               who.setRenderState(2);
            } else if (who.isPlayer) {
               who.setRenderState(1);
            }
         }

         // Randomized actors go into phase 4 after a first half, just as chaining actors do.
         if (who.randomized) {
            if (who.phase < 4) {
               who.attacking = true;
               who.phase = 4;
               who.animOffset = 9000;
               who.phaseTimer = 0;
               GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
               if (who.isPlayer) {
                  who.setRenderState(0);
               }
            } else {
               // Randomized actors count completed second halves. The third one stops the actor;
               // until then startAttack starts another round.
               ++who.rounds;
               if (who.rounds == 3) {
                  who.rounds = 0;
                  who.attacking = false;
               } else {
                  // startAttack resets phase, timer and animOffset, so the next update begins a
                  // new round, in phase 4 when skipsFirstHalf is set.
                  startAttack(who);
               }

               if (who.bodyReach > 1.0F && who.isPlayer) {
                  who.setRenderState(3);
               } else if (who.blocking && who.isPlayer) {
                  who.setRenderState(2);
               } else if (who.isPlayer) {
                  who.setRenderState(1);
               }
            }
         }
      }

      // The bonus under the head is looked up every frame, whatever the phase.
      who.bonus = EffectManager.instance.findBonusNear(who);
      // reproject is set on every call, whatever the phase.
      who.reproject = true;
   }

   /**
    * Moves root to the given position and refreshes both cached world positions, so later lookups
    * use the new placement.
    */
   public static void applyTranslation(Actor who, float x, float y, float z) {
      GameWorld.setGroupTranslation(who.root, x, y, z);
      GameWorld.instance.getWorldOffset(who.headGroup, who.headPos);
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
   }

   public static void setRotation(Actor who, float angle) {
      // angle is wrapped once each way, so inputs from -360 up to but not including 720 land in 0
      // to 360. For example, -30 becomes 330.
      if (angle >= 360.0F) {
         angle -= 360.0F;
      }

      if (angle < 0.0F) {
         angle += 360.0F;
      }

      who.heading = angle;
      // heading is replaced by the wrapped angle, and bodyPos is refreshed after root is rotated.
      GameWorld.instance.rotateGroup(who.root, angle);
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.bodyPos);
   }
}
