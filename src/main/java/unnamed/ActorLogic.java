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
   public static void setupPose(Character who, boolean useLock) {
      Geometry.instance.transformPoint(who.body, who.position, who.screenPos);
      who.startDepth = who.screenPos[2];
      who.offset = 400;
      // 400 / 100 gives speedLevel 4.
      who.speedLevel = who.offset / 100;
      Geometry.setOffset(who.position, who.offset);
      Geometry.instance.transformPoint(who.body, who.position, who.screenPos);
      who.baseDepth = who.screenPos[2];
      // Starting depthZ at baseDepth makes the first depthScale equal baseScale.
      who.depthZ = who.baseDepth;
      if (useLock) {
         Geometry.instance.applyRotation(who.body, who.bodyAngles);
         Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
      } else {
         Geometry.setVectorXyz(who.position, who.limbAngles[0], who.limbAngles[1], who.limbAngles[2]);
         Geometry.instance.moveBy(who.position, who.heading);
      }
   }

   public static void settleRotation(Character who) {
      // Only an in-between angle is undone; 0 and 180 are resting states.
      if (who.flipAngle != 0.0F && who.flipAngle != 180.0F) {
         Geometry.instance.rotateBy(who.body, -who.flipAngle);
         who.flipAngle = 0.0F;
      }
   }

   public static void startFlip(Character who, boolean side) {
      // The side XOR facing picks the direction of the quarter turn.
      if (side ^ who.facingBack) {
         who.flipAngle = 90.0F;
      } else {
         who.flipAngle = -90.0F;
      }

      Geometry.instance.rotateBy(who.body, who.flipAngle);
   }

   public static void resetState(Character who) {
      Geometry.instance.applyRotation(who.body, who.bodyAngles);
      Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
      // Bosses skip the first half and begin in phase 4.
      if (who.isBoss) {
         who.offset = 9000;
         who.phase = 4;
         if (who.syncEnabled) {
            who.setAnim(0);
         }
      } else {
         // For example, speedLevel 4 gives offset 2500 for phase 0.
         who.offset = who.speedLevel * 500 + 500;
         who.phase = 0;
      }

      who.stateTimer = 0;
      who.active = true;
   }

   public static boolean shiftPosition(Character who, int step) {
      if (who.threat > 0.0F) {
         // Offset moves one unit per unit of frameDelta, so a 16 ms frame changes it by 16. A
         // positive step lowers the offset.
         who.offset = (int) (who.offset + ((step > 0) ? -100 : 100) * 10 * Game.frameDelta / 1000L);
         // Clamped results skip the collision check. Only reaching 0 with canBounce counts as a
         // successful move.
         if (who.offset > 400) {
            who.offset = 400;
            who.speedLevel = who.offset / 100;
         } else if (who.offset < 0) {
            who.offset = 0;
            who.speedLevel = who.offset / 100;
            if (who.canBounce) {
               float bounce = 0.5F * Game.frameDelta / 1000.0F;
               who.limbMatrix.translate(0.0F, -bounce, 0.0F);
               Geometry.instance.applyRotation(who.limbMatrix, who.direction);
               who.limbMatrix.translate(0.0F, bounce, 0.0F);
               Geometry.setVectorXyz(who.position, who.direction[0], 0.0F, who.direction[2]);
               Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
               // Reaching offset 0 with canBounce marks the actor finished.
               who.finished = true;
               return true;
            }
         } else {
            Geometry.setVector(who.position, who.screenPos);
            // The candidate offset is applied before the collision checks so they test the new
            // position.
            Geometry.setOffset(who.position, who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.setVectorXyz(who.position, who.screenPos[0], who.screenPos[1], who.screenPos[2]);
            if (World.instance.findHitAhead(who) != null || World.instance.findHitBehind(who) != null || World.instance.findHitAbove(who) != null) {
               // blocked: undo the step
               who.offset = (int) (who.offset + ((step > 0) ? 100 : -100) * 10 * Game.frameDelta / 1000L);
               Geometry.setOffset(who.position, who.offset);
               who.limbMatrix.setScale(who.scale, who.scale, who.scale);
               Geometry.setVectorXyz(who.position, who.screenPos[0], who.screenPos[1], who.screenPos[2]);
            } else {
               Geometry.instance.applyRotation(who.body, who.bodyAngles);
               Geometry.instance.transformPoint(who.body, who.position, who.screenPos);
               who.depthZ = who.screenPos[2];
               // Scale is inversely proportional to depth, and depthZ must be nonzero. For
               // example, baseDepth 100 and depthZ 200 give half of baseScale.
               who.depthScale = who.baseScale * who.baseDepth / who.depthZ;
               who.speedLevel = who.offset / 100;
               who.trackNode = World.instance.computeTrack(who);
               return true;
            }
         }
      }

      return false;
   }

   public static boolean turn(Character who, int dir) {
      // Moving against the facing side never moves the actor. It only requests a flip and returns
      // true.
      if (dir > 0 ^ who.facingBack) {
         who.flipPending = true;
      } else {
         Geometry.instance.moveBy(who.position, dir * who.depthScale * who.threat * Game.frameDelta);
         Geometry.instance.applyRotation(who.body, who.bodyAngles);
         // A collision undoes the move and rotation and returns false, leaving heading unchanged.
         if (World.instance.findHitAhead(who) != null || World.instance.findHitBehind(who) != null || World.instance.findHitAbove(who) != null) {
            Geometry.instance.moveBy(who.position, -dir * who.depthScale * who.threat * Game.frameDelta);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
            return false;
         }

         who.heading += dir * who.depthScale * who.threat * Game.frameDelta;
         // A single wrap keeps heading in [0, 360) only while one frame's change stays under 360.
         if (who.heading >= 360.0F) {
            who.heading -= 360.0F;
         }

         if (who.heading < 0.0F) {
            who.heading += 360.0F;
         }

         who.trackNode = World.instance.computeTrack(who);
      }

      return true;
   }

   public static void spinStep(Character who) {
      who.flipAngle += 60.0F;
      Geometry.instance.rotateBy(who.body, 60.0F);
      // Starting from 0 or 180, three steps of 60 complete a half turn. For example, 0, 60, 120,
      // 180 toggles facingBack and clears flipPending.
      if (who.flipAngle == 180.0F || who.flipAngle == 360.0F) {
         who.flipAngle = who.flipAngle == 360.0F ? 0.0F : 180.0F;
         who.facingBack = !who.facingBack;
         who.flipPending = false;
      }
   }

   // Advances the attack animation state machine by one frame.
   public final void update(Character who) {
      // Elapsed time is scaled by timeFactor and truncated to int each frame.
      who.stateTimer = (int) (who.stateTimer + Game.frameDelta * who.timeFactor);
      if (who.phase == 0) {
         if (who.stateTimer <= 400) {
            // Position offset is the phase base plus elapsed time. For example, base 2500 at a
            // timer of 120 gives 2620.
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
         } else {
            who.stateTimer -= 400;
            if (who.strong) {
               who.offset = 6000;
            } else {
               who.offset = 3000;
            }

            who.phase = 1;
         }
      }

      if (who.phase == 1) {
         if (who.stateTimer <= 500 && !who.strong || who.stateTimer <= 500 && who.strong) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
            if ((who.hitTarget = World.instance.findNearest(who)) != null) {
               Geometry.instance.transformPoint(who.hitTarget.limbMatrix, who.position, who.direction);
               // The sign of x in the target's space picks the side. Lane then moves by one, and
               // cleanup turns it into a 45 degree step per lane before resetting lane to 0.
               if (who.direction[0] >= 0.0F) {
                  if (who.strong) {
                     who.offset = 8000;
                  } else {
                     who.offset = 5000;
                  }

                  who.lane--;
               } else {
                  if (who.strong) {
                     who.offset = 8500;
                  } else {
                     who.offset = 5500;
                  }

                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 3;
               // In mode 2 a hit starts effect 5 for 5000 and zeroes the target's threat instead
               // of dealing damage.
               if (Settings.gameMode == 2) {
                  who.hitTarget.startEffect(5, 5000L);
                  who.hitTarget.threat = 0.0F;
               }
            } else if ((who.hitTarget = World.instance.findNearestFoe(who)) != null) {
               Geometry.instance.transformPoint(who.hitTarget.body, who.position, who.direction);
               if (who.direction[0] >= 0.0F) {
                  if (who.strong) {
                     who.offset = 7000;
                  } else {
                     who.offset = 4000;
                  }

                  who.lane--;
               } else {
                  if (who.strong) {
                     who.offset = 7500;
                  } else {
                     who.offset = 4500;
                  }

                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 3;
               if (Settings.gameMode == 2) {
                  who.hitTarget.startEffect(5, 5000L);
                  who.hitTarget.threat = 0.0F;
               } else {
                  // Damage is 10 times speedMul, truncated to int. For example, speedMul 1.5
                  // removes 15 health.
                  who.hitTarget.health = (int) (who.hitTarget.health - 10.0F * who.speedMul);
                  who.hitTarget.clearTargets();
                  who.hitTarget.addWeight(10.0F * who.speedMul);
                  who.hitTarget.attached = true;
                  who.hitTarget.attacker = who;
               }
            } else if ((who.blockTarget = World.instance.findBlocker(who)) != null) {
               who.blockTarget.prepare();
               Geometry.instance.transformPoint(who.blockTarget.body, who.position, who.direction);
               if (who.direction[0] >= 0.0F) {
                  if (who.strong) {
                     who.offset = 8000;
                  } else {
                     who.offset = 5000;
                  }

                  who.lane--;
               } else {
                  if (who.strong) {
                     who.offset = 7500;
                  } else {
                     who.offset = 4500;
                  }

                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 3;
            }
         } else {
            who.stateTimer -= 500;
            if (who.randomized) {
               switch (Game.random.nextInt(3)) {
                  case 0:
                     // Leaves phase at 1 with active false, so cleanup treats this as a first half
                     // ending. A randomized actor then goes straight into phase 4.
                     who.active = false;
                     break;
                  case 1:
                     who.phase = 3;
                     if (who.strong) {
                        who.offset = 7000;
                        if (who.syncEnabled) {
                           who.setAnim(0);
                        }
                     } else {
                        who.offset = 4000;
                     }

                     who.lane--;
                     break;
                  case 2:
                     who.phase = 3;
                     if (who.strong) {
                        who.offset = 7500;
                        if (who.syncEnabled) {
                           who.setAnim(0);
                        }
                     } else {
                        who.offset = 4500;
                     }

                     who.lane++;
               }
            } else {
               who.phase = 2;
               if (who.strong) {
                  who.offset = 6500;
                  if (who.syncEnabled) {
                     who.setAnim(0);
                  }
               } else {
                  who.offset = 3500;
               }
            }

            // A repeating actor ends the first half as soon as the phase 1 window closes, whatever
            // was chosen above.
            if (who.repeats) {
               who.active = false;
            }
         }
      }

      if (who.phase == 2) {
         if (!who.strong && who.stateTimer <= 400 || who.strong && who.stateTimer <= 400) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
         } else {
            // The hold pose sits one unit past the phase end. For example, base 3500 gives 3901.
            Geometry.setOffset(who.position, 400 + who.offset + 1);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
            who.active = false;
            if (who.strong && who.syncEnabled) {
               who.setAnim(2);
            }
         }
      }

      if (who.phase == 3) {
         if (who.stateTimer <= 400) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
         } else {
            Geometry.setOffset(who.position, 400 + who.offset);
            Geometry.setVectorXyz(who.position, who.bodyAngles[0], 0.0F, who.bodyAngles[2]);
            Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
            who.active = false;
            if (who.strong && who.syncEnabled) {
               who.setAnim(2);
            }
         }
      }

      if (who.phase == 4) {
         if (who.stateTimer <= 500) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.setVectorXyz(who.position, who.limbAngles[0], 0.0F, who.limbAngles[2]);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
         } else {
            who.stateTimer -= 500;
            who.offset = 9500;
            who.phase = 5;
         }
      }

      if (who.phase == 5) {
         if (who.stateTimer <= 500) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
            Geometry.setVectorXyz(who.position, who.limbAngles[0], 0.0F, who.limbAngles[2]);
            if ((who.hitTarget = World.instance.findHitAhead(who)) != null) {
               Geometry.instance.transformPoint(who.hitTarget.limbMatrix, who.position, who.direction);
               if (who.direction[0] >= 0.0F) {
                  who.offset = 10500;
                  who.lane--;
               } else {
                  who.offset = 11000;
                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 7;
               if (Settings.gameMode == 2) {
                  who.hitTarget.startEffect(5, 5000L);
                  who.hitTarget.threat = 0.0F;
               }
            } else if ((who.hitTarget = World.instance.findHitBehind(who)) != null) {
               Geometry.instance.transformPoint(who.hitTarget.body, who.position, who.direction);
               if (who.direction[0] >= 0.0F) {
                  who.offset = 10500;
                  who.lane--;
               } else {
                  who.offset = 11000;
                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 7;
               if (Settings.gameMode == 2) {
                  who.hitTarget.startEffect(5, 5000L);
                  who.hitTarget.threat = 0.0F;
               } else {
                  who.hitTarget.health = (int) (who.hitTarget.health - 5.0F * who.speedMul);
                  who.hitTarget.clearTargets();
                  who.hitTarget.addWeight(5.0F * who.speedMul);
                  who.hitTarget.attached = true;
                  who.hitTarget.attacker = who;
               }
            } else if ((who.blockTarget = World.instance.findHitAbove(who)) != null) {
               who.blockTarget.prepare();
               Geometry.instance.transformPoint(who.blockTarget.body, who.position, who.direction);
               if (who.direction[0] >= 0.0F) {
                  who.offset = 10500;
                  who.lane--;
               } else {
                  who.offset = 11000;
                  who.lane++;
               }

               who.stateTimer = 0;
               who.phase = 7;
            }
         } else {
            who.stateTimer -= 500;
            if (who.randomized) {
               switch (Game.random.nextInt(2)) {
                  case 0:
                     who.phase = 7;
                     who.offset = 10500;
                     who.lane--;
                     break;
                  case 1:
                     who.phase = 7;
                     who.offset = 11000;
                     who.lane++;
               }
            } else {
               who.offset = 10000;
               who.phase = 6;
               // When a boss's second half times out without a hit, the boss takes 5 times
               // speedMul itself.
               if (who.isBoss) {
                  who.health = (int) (who.health - 5.0F * who.speedMul);
                  who.clearTargets();
                  who.addWeight(5.0F * who.speedMul);
               }
            }
         }
      }

      if (who.phase == 6) {
         if (who.stateTimer <= 400) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.setVectorXyz(who.position, who.limbAngles[0], 0.0F, who.limbAngles[2]);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
         } else {
            who.active = false;
         }
      }

      if (who.phase == 7) {
         if (who.stateTimer <= 400) {
            Geometry.setOffset(who.position, who.stateTimer + who.offset);
            who.limbMatrix.setScale(who.scale, who.scale, who.scale);
            Geometry.setVectorXyz(who.position, who.limbAngles[0], 0.0F, who.limbAngles[2]);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
         } else {
            who.active = false;
         }
      }

      // Cleanup runs in the same call that cleared active. It applies the final blow to any foe
      // still nearest, then turns the actor 180 degrees and returns it to offset 0.
      if (!who.active) {
         if ((who.hitTarget = World.instance.findNearestFoe(who)) != null) {
            if (Settings.gameMode == 2) {
               who.hitTarget.startEffect(5, 5000L);
               who.hitTarget.threat = 0.0F;
            } else {
               // The final blow scales with speedMul minus 0.5. For example, speedMul 1.5 gives
               // 10, and speedMul 0.5 gives 0.
               who.hitTarget.health = (int) (who.hitTarget.health - 10.0F * (who.speedMul - 0.5F));
               who.hitTarget.clearTargets();
               who.hitTarget.addWeight(10.0F * (who.speedMul - 0.5F));
               who.hitTarget.attached = true;
               who.hitTarget.attacker = who;
            }
         }

         who.offset = 0;
         who.speedLevel = 0;
         Geometry.setOffset(who.position, who.offset);
         who.limbMatrix.setScale(who.scale, who.scale, who.scale);
         Geometry.setVectorXyz(who.position, who.limbAngles[0], 0.0F, who.limbAngles[2]);
         who.heading += 180.0F;
         if (who.heading >= 360.0F) {
            who.heading -= 360.0F;
         }

         Geometry.instance.moveBy(who.position, 180.0F);
         if (who.lane != 0) {
            Geometry.instance.moveBy(who.position, who.lane * 45);
            Geometry.instance.applyRotation(who.body, who.bodyAngles);
            who.lane = 0;
         }

         // Plain actors always flip on finishing. Repeating or randomized actors flip only when
         // finishing the first half (phase below 4). Bosses that are neither never flip here.
         if (!who.repeats && !who.randomized && !who.isBoss || (who.repeats || who.randomized) && who.phase < 4) {
            if (who.flipAngle == 180.0F) {
               who.flipAngle = 0.0F;
            } else {
               who.flipAngle = 180.0F;
            }

            Geometry.instance.rotateBy(who.body, 180.0F);
            who.facingBack = !who.facingBack;
         }

         Geometry.instance.applyRotation(who.body, who.bodyAngles);
         Geometry.instance.transformPoint(who.body, who.position, who.screenPos);
         who.depthZ = who.screenPos[2];
         who.depthScale = who.baseScale * who.baseDepth / who.depthZ;
         if (who.isBoss && who.syncEnabled) {
            who.setAnim(1);
         }

         // A repeating actor that finishes the first half restarts at once in phase 4. This chains
         // the first half into the second half.
         if (who.repeats) {
            if (who.phase < 4) {
               who.active = true;
               who.phase = 4;
               who.offset = 9000;
               who.stateTimer = 0;
               Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
               if (who.syncEnabled) {
                  who.setAnim(0);
               }
            } else if (who.powerLevel > 1.0F && who.syncEnabled) {
               who.setAnim(3);
            } else if (who.strong && who.syncEnabled) {
               who.setAnim(2);
            } else if (who.syncEnabled) {
               who.setAnim(1);
            }
         }

         if (who.randomized) {
            if (who.phase < 4) {
               who.active = true;
               who.phase = 4;
               who.offset = 9000;
               who.stateTimer = 0;
               Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
               if (who.syncEnabled) {
                  who.setAnim(0);
               }
            } else {
               // Randomized actors count completed second halves. The third one stops the actor;
               // until then resetState starts another round.
               ++who.counter;
               if (who.counter == 3) {
                  who.counter = 0;
                  who.active = false;
               } else {
                  resetState(who);
               }

               if (who.powerLevel > 1.0F && who.syncEnabled) {
                  who.setAnim(3);
               } else if (who.strong && who.syncEnabled) {
                  who.setAnim(2);
               } else if (who.syncEnabled) {
                  who.setAnim(1);
               }
            }
         }
      }

      // The track is refreshed every frame, whatever the phase.
      who.trackNode = World.instance.updateTrack(who);
      who.updated = true;
   }

   /**
    * The position is set first so both rotations use the new values.
    */
   public static void applyTranslation(Character who, float x, float y, float z) {
      Geometry.setVectorXyz(who.position, x, y, z);
      Geometry.instance.applyRotation(who.limbMatrix, who.limbAngles);
      Geometry.instance.applyRotation(who.body, who.bodyAngles);
   }

   public static void setRotation(Character who, float angle) {
      // A single wrap accepts angles in [-360, 720).
      if (angle >= 360.0F) {
         angle -= 360.0F;
      }

      if (angle < 0.0F) {
         angle += 360.0F;
      }

      who.heading = angle;
      Geometry.instance.moveBy(who.position, angle);
      Geometry.instance.applyRotation(who.body, who.bodyAngles);
   }
}
