package unnamed;

// Movement, turning and attack-state logic for a Character
public final class ActorLogic {
   public static ActorLogic instance;

   /**
    * The last constructed instance replaces the shared one.
    */
   public ActorLogic() {
      ActorLogic.instance = this;
   }

   /**
    * Samples depth twice, before and after the fixed offset of 400. startDepth keeps the first
    * value and baseDepth the second.
    */
   public static void setupPose(Actor who, boolean useLock) {
      GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.acceleration);
      who.friction = who.acceleration[2];
      who.idleTimer = 400;
      // 400 / 100 gives speedLevel 4.
      who.jumpTimer = who.idleTimer / 100;
      GameWorld.animateGroup(who.root, who.idleTimer);
      GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.acceleration);
      who.accel = who.acceleration[2];
      // Starting depthZ at baseDepth makes the first depthScale equal baseScale.
      who.velY = who.accel;
      if (useLock) {
         GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
      } else {
         GameWorld.setGroupTranslation(who.root, who.tilt[0], who.tilt[1], who.tilt[2]);
         GameWorld.instance.rotateGroup(who.root, who.posX);
      }
   }

   public static void settleRotation(Actor who) {
      // Only an in-between angle is undone; 0 and 180 are resting states.
      if (who.posY != 0.0F && who.posY != 180.0F) {
         GameWorld.instance.rotateGroup(who.bodyGroup, -who.posY);
         who.posY = 0.0F;
      }
   }

   public static void startFlip(Actor who, boolean side) {
      // The side XOR facing picks the direction of the quarter turn.
      if (side ^ who.flipped) {
         who.posY = 90.0F;
      } else {
         who.posY = -90.0F;
      }

      GameWorld.instance.rotateGroup(who.bodyGroup, who.posY);
   }

   public static void resetState(Actor who) {
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
      GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
      // Bosses skip the first half and begin in phase 4.
      if (who.hurt) {
         who.idleTimer = 9000;
         who.stunTimer = 4;
         if (who.isLocal) {
            who.setRenderState(0);
         }
      } else {
         // For example, speedLevel 4 gives offset 2500 for phase 0.
         who.idleTimer = who.jumpTimer * 500 + 500;
         who.stunTimer = 0;
      }

      who.attackTimer = 0;
      who.alive = true;
   }

   public static boolean shiftPosition(Actor who, int step) {
      if (who.scaleZ > 0.0F) {
         // Offset moves one unit per unit of frameDelta, so a 16 ms frame changes it by 16. A
         // positive step lowers the offset.
         who.idleTimer = (int) (who.idleTimer + ((step > 0) ? -100 : 100) * 10 * GameLoop.frameDelta / 1000L);
         // Clamped results skip the collision check. Only reaching 0 with canBounce counts as a
         // successful move.
         if (who.idleTimer > 400) {
            who.idleTimer = 400;
            who.jumpTimer = who.idleTimer / 100;
         } else if (who.idleTimer < 0) {
            who.idleTimer = 0;
            who.jumpTimer = who.idleTimer / 100;
            if (who.hasTarget) {
               float bounce = 0.5F * GameLoop.frameDelta / 1000.0F;
               who.headGroup.translate(0.0F, -bounce, 0.0F);
               GameWorld.instance.getWorldOffset(who.headGroup, who.position);
               who.headGroup.translate(0.0F, bounce, 0.0F);
               GameWorld.setGroupTranslation(who.root, who.position[0], 0.0F, who.position[2]);
               GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
               // Reaching offset 0 with canBounce marks the actor finished.
               who.looping = true;
               return true;
            }
         } else {
            GameWorld.getGroupTranslation(who.root, who.acceleration);
            // The candidate offset is applied before the collision checks so they test the new
            // position.
            GameWorld.animateGroup(who.root, who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.setGroupTranslation(who.root, who.acceleration[0], who.acceleration[1], who.acceleration[2]);
            if (EffectManager.instance.findHitPlayer(who) != null || EffectManager.instance.findContactPlayer(who) != null || EffectManager.instance.findZoneAt(who) != null) {
               // blocked: undo the step
               who.idleTimer = (int) (who.idleTimer + ((step > 0) ? 100 : -100) * 10 * GameLoop.frameDelta / 1000L);
               GameWorld.animateGroup(who.root, who.idleTimer);
               who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
               GameWorld.setGroupTranslation(who.root, who.acceleration[0], who.acceleration[1], who.acceleration[2]);
            } else {
               GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
               GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.acceleration);
               who.velY = who.acceleration[2];
               // Scale is inversely proportional to depth, and depthZ must be nonzero. For
               // example, baseDepth 100 and depthZ 200 give half of baseScale.
               who.velX = who.hitRadius * who.accel / who.velY;
               who.jumpTimer = who.idleTimer / 100;
               who.state = EffectManager.instance.findBonusAt(who);
               return true;
            }
         }
      }

      return false;
   }

   public static boolean turn(Actor who, int dir) {
      // Moving against the facing side never moves the actor. It only requests a flip and returns
      // true.
      if (dir > 0 ^ who.flipped) {
         who.grounded = true;
      } else {
         GameWorld.instance.rotateGroup(who.root, dir * who.velX * who.scaleZ * GameLoop.frameDelta);
         GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         // A collision undoes the move and rotation and returns false, leaving heading unchanged.
         if (EffectManager.instance.findHitPlayer(who) != null || EffectManager.instance.findContactPlayer(who) != null || EffectManager.instance.findZoneAt(who) != null) {
            GameWorld.instance.rotateGroup(who.root, -dir * who.velX * who.scaleZ * GameLoop.frameDelta);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
            return false;
         }

         who.posX += dir * who.velX * who.scaleZ * GameLoop.frameDelta;
         // A single wrap keeps heading in [0, 360) only while one frame's change stays under 360.
         if (who.posX >= 360.0F) {
            who.posX -= 360.0F;
         }

         if (who.posX < 0.0F) {
            who.posX += 360.0F;
         }

         who.state = EffectManager.instance.findBonusAt(who);
      }

      return true;
   }

   public static void spinStep(Actor who) {
      who.posY += 60.0F;
      GameWorld.instance.rotateGroup(who.bodyGroup, 60.0F);
      // Starting from 0 or 180, three steps of 60 complete a half turn. For example, 0, 60, 120,
      // 180 toggles facingBack and clears flipPending.
      if (who.posY == 180.0F || who.posY == 360.0F) {
         who.posY = who.posY == 360.0F ? 0.0F : 180.0F;
         who.flipped = !who.flipped;
         who.grounded = false;
      }
   }

   // Advances the attack animation state machine by one frame.
   public final void update(Actor who) {
      // Elapsed time is scaled by timeFactor and truncated to int each frame.
      who.attackTimer = (int) (who.attackTimer + GameLoop.frameDelta * who.damageScale);
      if (who.stunTimer == 0) {
         if (who.attackTimer <= 400) {
            // Position offset is the phase base plus elapsed time. For example, base 2500 at a
            // timer of 120 gives 2620.
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
         } else {
            who.attackTimer -= 400;
            if (who.blocking) {
               who.idleTimer = 6000;
            } else {
               who.idleTimer = 3000;
            }

            who.stunTimer = 1;
         }
      }

      if (who.stunTimer == 1) {
         if (who.attackTimer <= 500 && !who.blocking || who.attackTimer <= 500 && who.blocking) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
            if ((who.parent = EffectManager.instance.findBlockingPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.parent.headGroup, who.root, who.position);
               // The sign of x in the target's space picks the side. Lane then moves by one, and
               // cleanup turns it into a 45 degree step per lane before resetting lane to 0.
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.idleTimer = 8000;
                  } else {
                     who.idleTimer = 5000;
                  }

                  who.dashTimer--;
               } else {
                  if (who.blocking) {
                     who.idleTimer = 8500;
                  } else {
                     who.idleTimer = 5500;
                  }

                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 3;
               // In mode 2 a hit starts effect 5 for 5000 and zeroes the target's threat instead
               // of dealing damage.
               if (GameScreen2.gameMode == 2) {
                  who.parent.addItem(5, 5000L);
                  who.parent.scaleZ = 0.0F;
               }
            } else if ((who.parent = EffectManager.instance.findNearbyPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.parent.bodyGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.idleTimer = 7000;
                  } else {
                     who.idleTimer = 4000;
                  }

                  who.dashTimer--;
               } else {
                  if (who.blocking) {
                     who.idleTimer = 7500;
                  } else {
                     who.idleTimer = 4500;
                  }

                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 3;
               if (GameScreen2.gameMode == 2) {
                  who.parent.addItem(5, 5000L);
                  who.parent.scaleZ = 0.0F;
               } else {
                  // Damage is 10 times speedMul, truncated to int. For example, speedMul 1.5
                  // removes 15 health.
                  who.parent.chargeLevel = (int) (who.parent.chargeLevel - 10.0F * who.scaleX);
                  who.parent.computeCharge();
                  who.parent.addTrailPoint(10.0F * who.scaleX);
                  who.parent.animating = true;
                  who.parent.nextActor = who;
               }
            } else if ((who.renderer = EffectManager.instance.findZoneNear(who)) != null) {
               who.renderer.advanceFrame();
               GameWorld.instance.getOffsetBetween(who.renderer.root, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  if (who.blocking) {
                     who.idleTimer = 8000;
                  } else {
                     who.idleTimer = 5000;
                  }

                  who.dashTimer--;
               } else {
                  if (who.blocking) {
                     who.idleTimer = 8500;
                  } else {
                     who.idleTimer = 5500;
                  }

                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 3;
            }
         } else {
            who.attackTimer -= 500;
            if (who.stunned) {
               switch (GameLoop.random.nextInt(3)) {
                  case 0:
                     // Leaves phase at 1 with active false, so cleanup treats this as a first half
                     // ending. A randomized actor then goes straight into phase 4.
                     who.alive = false;
                     break;
                  case 1:
                     who.stunTimer = 3;
                     if (who.blocking) {
                        who.idleTimer = 7000;
                        if (who.isLocal) {
                           who.setRenderState(0);
                        }
                     } else {
                        who.idleTimer = 4000;
                     }

                     who.dashTimer--;
                     break;
                  case 2:
                     who.stunTimer = 3;
                     if (who.blocking) {
                        who.idleTimer = 7500;
                        if (who.isLocal) {
                           who.setRenderState(0);
                        }
                     } else {
                        who.idleTimer = 4500;
                     }

                     who.dashTimer++;
               }
            } else {
               who.stunTimer = 2;
               if (who.blocking) {
                  who.idleTimer = 6500;
                  if (who.isLocal) {
                     who.setRenderState(0);
                  }
               } else {
                  who.idleTimer = 3500;
               }
            }

            // A repeating actor ends the first half as soon as the phase 1 window closes, whatever
            // was chosen above.
            if (who.invincible) {
               who.alive = false;
            }
         }
      }

      if (who.stunTimer == 2) {
         if (!who.blocking && who.attackTimer <= 400 || who.blocking && who.attackTimer <= 400) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
         } else {
            // The hold pose sits one unit past the phase end. For example, base 3500 gives 3901.
            GameWorld.animateGroup(who.root, 400 + who.idleTimer + 1);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
            who.alive = false;
            if (who.blocking && who.isLocal) {
               who.setRenderState(2);
            }
         }
      }

      if (who.stunTimer == 3) {
         if (who.attackTimer <= 400) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
         } else {
            GameWorld.animateGroup(who.root, 400 + who.idleTimer);
            GameWorld.setGroupTranslation(who.root, who.offset[0], 0.0F, who.offset[2]);
            GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
            who.alive = false;
            if (who.blocking && who.isLocal) {
               who.setRenderState(2);
            }
         }
      }

      if (who.stunTimer == 4) {
         if (who.attackTimer <= 500) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.setGroupTranslation(who.root, who.tilt[0], 0.0F, who.tilt[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         } else {
            who.attackTimer -= 500;
            who.idleTimer = 9500;
            who.stunTimer = 5;
         }
      }

      if (who.stunTimer == 5) {
         if (who.attackTimer <= 500) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
            GameWorld.setGroupTranslation(who.root, who.tilt[0], 0.0F, who.tilt[2]);
            if ((who.parent = EffectManager.instance.findHitPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.parent.headGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.idleTimer = 10500;
                  who.dashTimer--;
               } else {
                  who.idleTimer = 11000;
                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 7;
               if (GameScreen2.gameMode == 2) {
                  who.parent.addItem(5, 5000L);
                  who.parent.scaleZ = 0.0F;
               }
            } else if ((who.parent = EffectManager.instance.findContactPlayer(who)) != null) {
               GameWorld.instance.getOffsetBetween(who.parent.bodyGroup, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.idleTimer = 10500;
                  who.dashTimer--;
               } else {
                  who.idleTimer = 11000;
                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 7;
               if (GameScreen2.gameMode == 2) {
                  who.parent.addItem(5, 5000L);
                  who.parent.scaleZ = 0.0F;
               } else {
                  who.parent.chargeLevel = (int) (who.parent.chargeLevel - 5.0F * who.scaleX);
                  who.parent.computeCharge();
                  who.parent.addTrailPoint(5.0F * who.scaleX);
                  who.parent.animating = true;
                  who.parent.nextActor = who;
               }
            } else if ((who.renderer = EffectManager.instance.findZoneAt(who)) != null) {
               who.renderer.advanceFrame();
               GameWorld.instance.getOffsetBetween(who.renderer.root, who.root, who.position);
               if (who.position[0] >= 0.0F) {
                  who.idleTimer = 10500;
                  who.dashTimer--;
               } else {
                  who.idleTimer = 11000;
                  who.dashTimer++;
               }

               who.attackTimer = 0;
               who.stunTimer = 7;
            }
         } else {
            who.attackTimer -= 500;
            if (who.stunned) {
               switch (GameLoop.random.nextInt(2)) {
                  case 0:
                     who.stunTimer = 7;
                     who.idleTimer = 10500;
                     who.dashTimer--;
                     break;
                  case 1:
                     who.stunTimer = 7;
                     who.idleTimer = 11000;
                     who.dashTimer++;
               }
            } else {
               who.idleTimer = 10000;
               who.stunTimer = 6;
               // When a boss's second half times out without a hit, the boss takes 5 times
               // speedMul itself.
               if (who.hurt) {
                  who.chargeLevel = (int) (who.chargeLevel - 5.0F * who.scaleX);
                  who.computeCharge();
                  who.addTrailPoint(5.0F * who.scaleX);
               }
            }
         }
      }

      if (who.stunTimer == 6) {
         if (who.attackTimer <= 400) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.setGroupTranslation(who.root, who.tilt[0], 0.0F, who.tilt[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         } else {
            who.alive = false;
         }
      }

      if (who.stunTimer == 7) {
         if (who.attackTimer <= 400) {
            GameWorld.animateGroup(who.root, who.attackTimer + who.idleTimer);
            who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
            GameWorld.setGroupTranslation(who.root, who.tilt[0], 0.0F, who.tilt[2]);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         } else {
            who.alive = false;
         }
      }

      // Cleanup runs in the same call that cleared active. It applies the final blow to any foe
      // still nearest, then turns the actor 180 degrees and returns it to offset 0.
      if (!who.alive) {
         if ((who.parent = EffectManager.instance.findNearbyPlayer(who)) != null) {
            if (GameScreen2.gameMode == 2) {
               who.parent.addItem(5, 5000L);
               who.parent.scaleZ = 0.0F;
            } else {
               // The final blow scales with speedMul minus 0.5. For example, speedMul 1.5 gives
               // 10, and speedMul 0.5 gives 0.
               who.parent.chargeLevel = (int) (who.parent.chargeLevel - 10.0F * (who.scaleX - 0.5F));
               who.parent.computeCharge();
               who.parent.addTrailPoint(10.0F * (who.scaleX - 0.5F));
               who.parent.animating = true;
               who.parent.nextActor = who;
            }
         }

         who.idleTimer = 0;
         who.jumpTimer = 0;
         GameWorld.animateGroup(who.root, who.idleTimer);
         who.headGroup.setScale(who.scaleY, who.scaleY, who.scaleY);
         GameWorld.setGroupTranslation(who.root, who.tilt[0], 0.0F, who.tilt[2]);
         who.posX += 180.0F;
         if (who.posX >= 360.0F) {
            who.posX -= 360.0F;
         }

         GameWorld.instance.rotateGroup(who.root, 180.0F);
         if (who.dashTimer != 0) {
            GameWorld.instance.rotateGroup(who.root, who.dashTimer * 45);
            GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
            who.dashTimer = 0;
         }

         // Plain actors always flip on finishing. Repeating or randomized actors flip only when
         // finishing the first half (phase below 4). Bosses that are neither never flip here.
         if (!who.invincible && !who.stunned && !who.hurt || (who.invincible || who.stunned) && who.stunTimer < 4) {
            if (who.posY == 180.0F) {
               who.posY = 0.0F;
            } else {
               who.posY = 180.0F;
            }

            GameWorld.instance.rotateGroup(who.bodyGroup, 180.0F);
            who.flipped = !who.flipped;
         }

         GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
         GameWorld.instance.getOffsetBetween(who.bodyGroup, who.root, who.acceleration);
         who.velY = who.acceleration[2];
         who.velX = who.hitRadius * who.accel / who.velY;
         if (who.hurt && who.isLocal) {
            who.setRenderState(1);
         }

         // A repeating actor that finishes the first half restarts at once in phase 4. This chains
         // the first half into the second half.
         if (who.invincible) {
            if (who.stunTimer < 4) {
               who.alive = true;
               who.stunTimer = 4;
               who.idleTimer = 9000;
               who.attackTimer = 0;
               GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
               if (who.isLocal) {
                  who.setRenderState(0);
               }
            } else if (who.alpha > 1.0F && who.isLocal) {
               who.setRenderState(3);
            } else if (who.blocking && who.isLocal) {
               who.setRenderState(2);
            } else if (who.isLocal) {
               who.setRenderState(1);
            }
         }

         if (who.stunned) {
            if (who.stunTimer < 4) {
               who.alive = true;
               who.stunTimer = 4;
               who.idleTimer = 9000;
               who.attackTimer = 0;
               GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
               if (who.isLocal) {
                  who.setRenderState(0);
               }
            } else {
               // Randomized actors count completed second halves. The third one stops the actor;
               // until then resetState starts another round.
               ++who.energy;
               if (who.energy == 3) {
                  who.energy = 0;
                  who.alive = false;
               } else {
                  resetState(who);
               }

               if (who.alpha > 1.0F && who.isLocal) {
                  who.setRenderState(3);
               } else if (who.blocking && who.isLocal) {
                  who.setRenderState(2);
               } else if (who.isLocal) {
                  who.setRenderState(1);
               }
            }
         }
      }

      // The track is refreshed every frame, whatever the phase.
      who.state = EffectManager.instance.findBonusNear(who);
      who.dead = true;
   }

   /**
    * The position is set first so both rotations use the new values.
    */
   public static void applyTranslation(Actor who, float x, float y, float z) {
      GameWorld.setGroupTranslation(who.root, x, y, z);
      GameWorld.instance.getWorldOffset(who.headGroup, who.tilt);
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
   }

   public static void setRotation(Actor who, float angle) {
      // A single wrap accepts angles in [-360, 720).
      if (angle >= 360.0F) {
         angle -= 360.0F;
      }

      if (angle < 0.0F) {
         angle += 360.0F;
      }

      who.posX = angle;
      GameWorld.instance.rotateGroup(who.root, angle);
      GameWorld.instance.getWorldOffset(who.bodyGroup, who.offset);
   }
}
