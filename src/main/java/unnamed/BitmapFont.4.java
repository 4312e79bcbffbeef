package unnamed;

public class BitmapFont extends GameCanvas {
	public int selection;
	public int subSelection;
	private int gameMode;
	private int frameCounter;
	public int score;
	private Track track;
	private int trackNumber;
	private int laps;
	private int carCount;
	private int playerIndex;
	private int[] boostTimer;
	private int racePosition;
	private int lapMessageTimer;
	private int[] posX;
	private int[] posY;
	private int[] pushX;
	private int[] pushY;
	private int[] carHeight;
	private int[] accelStep;
	private int[] groundHeight;
	private int[] rampLevel;
	private int[] lastStepX;
	private int[] level;
	private int[] moveRight;
	private int[] segment;
	private int[] speed;
	private int[] jumpSpeed;
	private int[] acceleration;
	private int[] maxSpeed;
	private int[] def;
	private int[] turnRate;
	private int[] lookAhead;
	private boolean[] wrongWay;
	private Sprite[] deathFade;
	private int[] trackDistance;
	private int[] lapsCompleted;
	private boolean[][] segmentVisited;
	private int[] railX;
	private int[] railY;
	private boolean raceFinished;
	private int junctionDirection;
	private boolean pickupActive;
	private int pickupIndex;
	private int[] pickupX;
	private int[] pickupY;
	private int raceMinutes;
	private int raceSeconds;
	private int raceFrames;
	private int best1;
	private int best2;
	private int best3;
	private int lapMinutes;
	private int lapSeconds;
	private int lapFrames;
	private int raceBestMinutes;
	private int raceBestSeconds;
	private int raceBestFrames;
	private int segmentCount;
	private int[] segmentType;
	private int[] centerX;
	private int[] centerY;
	private int[] segmentLength;
	private boolean[] segmentReversed;
	private int[] edgeBX;
	private int[] edgeBY;
	private int[] edgeAX;
	private int[] edgeAY;
	private int bestLap;
	private int gearColor2;
	private int gearColorTime;
	private boolean anyHadPassed;
	private int lap;
	private int gapTimer;
	private int gapState;
	private int gapLap;
	private boolean playerAhead;
	private int gapMinutes;
	private int gapSeconds;
	private int gapFrames;
	private int gapDiffMinutes;
	private int gapDiffSeconds;
	private int gapDiffFrames;
	private int lap3;
	private int lap4;

	/**
	 * Advances car i by one frame: crash animation, steering, speed, movement in sub-steps, ramps
	 * and jumps, segment tracking, lap counting and the sprite frame. Positions are in 1/256
	 * pixel, so ">> 8" gives pixels and ">> 11" gives 8-pixel tiles. Returns false only while the
	 * crash animation runs, when nothing else of the car is updated.
	 */
	private boolean driveCar(int i) {
		// An airborne car loses 384 of jump speed each frame. Half of what is left, capped at
		// 2048, is added four times over to the height. For example, 4000 becomes 3616, the lift
		// is 1808 and the height rises by 7232.
		if (jumpSpeed[i] > 0) {
			jumpSpeed[i] -= 384;
			if (jumpSpeed[i] <= 0) jumpSpeed[i] = 0;
			int lift = jumpSpeed[i] >> 1;
			if (lift > 2048) lift = 2048;
			carHeight[i] += lift * 4;
		}
		else {
			// A level of 0 or more is the crash counter. It rises every second frame, so the 20
			// steps last 40 frames. Sprite ids 28 to 33 are shown, and 33 stays from step 6 on.
			if (level[i] > -1) {
				// crash animation, then the car is put back on the track
				if ((frameCounter & 1) == 0) {
					deathFade[i].state = 2;
					if (level[i] >= 6) deathFade[i].id2 = 33;
					else deathFade[i].id2 = 28 + level[i];
					level[i]++;
					if (level[i] >= 20) {
						// -32 starts a recovery count that rises by one each frame back to -1.
						// Only -1 or below lets the car drive, so the new value must stay below
						// -1.
						level[i] = -32;
						// The car is put back on its projected centre-line point, since railX and
						// railY are whole pixels shifted back to 1/256 units. X is kept while the
						// car is on a raised ramp level.
						if (rampLevel[i] <= 0) posX[i] = railX[i] << 8;
						posY[i] = railY[i] << 8;
						// The car restarts at a quarter of its top speed, facing the direction of
						// the tile under the rail point. Tiles outside 38 to 45 keep the old
						// heading.
						speed[i] = maxSpeed[i] >> 2;
						switch (track.getTile(railX[i] >> 3, railY[i] >> 3)) {
							case 38:
								def[i] = 256;
								break;
							case 39:
								def[i] = 384;
								break;
							case 40:
								def[i] = 512;
								break;
							case 41:
								def[i] = 640;
								break;
							case 42:
								def[i] = 768;
								break;
							case 43:
								def[i] = 896;
								break;
							case 44:
								def[i] = 0;
								break;
							case 45:
								def[i] = 128;
								break;
							default:
								break;
						}
						int frame = def[i];
						frame += 32;
						// Adding 32 and shifting by 6 rounds the 0 to 1023 heading to one of 16
						// sprite directions, so 224 gives 4. Directions 9 and up reuse the
						// left-hand frames mirrored.
						int dir = frame >> 6;
						if (dir < 9) {
							deathFade[i].id2 = dir;
							deathFade[i].flipped = false;
						}
						else {
							deathFade[i].id2 = 16 - dir;
							deathFade[i].flipped = true;
						}
						if (i == playerIndex && !raceFinished) track.scrollTo(railX[i] - (screenWidth >> 1), railY[i] - (screenHeight >> 1));
					}
					deathFade[i].update();
				}
				return false;
			}
			if (level[i] < -1) level[i]++;
		}
		int startDirection = def[i];
		boolean againstTrack = false;
		int turnAmount = 0;
		boolean turningLeft = false;
		boolean turningRight = false;
		int steer = 0;
		int move = 0;
		int anim = -1;
		int oldSpeed = speed[i];
		if (jumpSpeed[i] == 0) {
			boolean accelerate;
			boolean brake;
			if (i == playerIndex) {
				turningLeft = leftPressed;
				turningRight = rightPressed;
				if (boostTimer[i] <= 0) {
					accelerate = upPressed;
					brake = downPressed;
				}
				else {
					upPressed = true;
					downPressed = false;
					accelerate = true;
					brake = false;
				}
			}
			else {
				// computer car: steer towards the direction of the tile ahead
				int degrees = def[i] * 360 >> 10;
				int sinValue = sin_table(degrees);
				int cosValue = sin_table(degrees - 90);
				int aheadX = sinValue * lookAhead[i] >> 8;
				int aheadY = cosValue * lookAhead[i] >> 8;
				int tile = track.getTile(posX[i] + aheadX >> 11, posY[i] + aheadY >> 11);
				int current = def[i];
				int target = current;
				switch (tile) {
					case 1:
					case 9:
					case 11:
					case 14:
					case 22:
					case 30:
					case 38:
						target = 256;
						break;
					case 2:
					case 15:
					case 23:
					case 31:
					case 39:
						target = 384;
						break;
					case 3:
					case 16:
					case 24:
					case 32:
					case 40:
						target = 512;
						break;
					case 4:
					case 17:
					case 25:
					case 33:
					case 41:
						target = 640;
						break;
					case 5:
					case 10:
					case 12:
					case 18:
					case 26:
					case 34:
					case 42:
						target = 768;
						break;
					case 6:
					case 19:
					case 27:
					case 35:
					case 43:
						target = 896;
						break;
					case 7:
					case 20:
					case 28:
					case 36:
					case 44:
						target = 0;
						break;
					case 8:
					case 21:
					case 29:
					case 37:
					case 45:
						target = 128;
						break;
					case 13:
						if (junctionDirection == 0) target = 768;
						else if (junctionDirection == 1) target = 256;
						else if (junctionDirection == 2) target = 0;
						else target = 512;
						break;
					default:
						break;
				}
				turningLeft = false;
				turningRight = false;
				accelerate = false;
				brake = false;
				// The heading wraps at 1024. When the difference is 512 or more, turning the other
				// way is shorter, which is why the turn sides swap. Differences of 15 or less
				// count as on course.
				int diff = current - target;
				int absDiff = diff;
				if (absDiff < 0) absDiff = -absDiff;
				if (absDiff > 15) {
					if (absDiff < 512) {
						if (diff > 0) turningLeft = true;
						else turningRight = true;
					}
					else if (diff < 0) turningLeft = true;
					else turningRight = true;
					if (absDiff < 128) accelerate = true;
					else if (absDiff >= 192 && absDiff > 256) brake = true;
					if (speed[i] < 256) accelerate = true;
				}
				else accelerate = true;
			}
			if (raceFinished) {
				turningLeft = false;
				turningRight = false;
				accelerate = false;
				brake = true;
			}
			if ((turningLeft || turningRight) && carHeight[i] < 3328 && speed[i] > 0) {
				// The turn scales with the speed fraction but is never less than half of turnRate,
				// and never under 1. maxSpeed must not be 0 here. The mask keeps the heading
				// inside 0 to 1023.
				turnAmount = turnRate[i] * speed[i] / maxSpeed[i];
				int minTurn = turnRate[i] / 2;
				if (minTurn < 1) minTurn = 1;
				if (turnAmount < minTurn) turnAmount = minTurn;
				if (turningLeft) def[i] -= turnAmount;
				if (turningRight) def[i] += turnAmount;
				def[i] &= 0x3ff;
			}
			// Any positive push from a collision forces braking and overrides both the input and
			// the auto-accelerate setting in record 4.
			if (pushX[i] <= 0 && pushY[i] <= 0) {
				if (i == playerIndex && getRecord(4) == 1 && !brake) accelerate = true;
			}
			else {
				accelerate = false;
				brake = true;
			}
			if (boostTimer[i] > 0) {
				if (accelerate || i == playerIndex) speed[i] += acceleration[i] << 2;
				else if (brake) speed[i] -= acceleration[i] << 1;
				// While boosting, the speed may reach 5/4 of maxSpeed, and the player always
				// accelerates four times the normal step.
				if (speed[i] > maxSpeed[i] * 5 / 4) speed[i] = maxSpeed[i] * 5 / 4;
			}
			else {
				if (accelerate) speed[i] += acceleration[i];
				else if (brake) speed[i] -= acceleration[i] << 1;
				int topSpeed = maxSpeed[i];
				// For the first 200 frames, computer cars are capped at 6/8 of their top speed.
				if (i != playerIndex && frameCounter < 200) topSpeed = topSpeed * 6 >> 3;
				if (speed[i] > topSpeed) speed[i] = topSpeed;
			}
			if (speed[i] < 0) speed[i] = 0;
		}
		// Movement uses the speed from before this frame's change, so acceleration takes effect
		// one frame later.
		if (oldSpeed > 0 || pushX[i] > 0 || pushY[i] > 0) {
			int direction = def[i];
			int degrees = direction * 360 >> 10;
			int sinValue = sin_table(degrees);
			int cosValue = sin_table(degrees - 90);
			int x = posX[i];
			int y = posY[i];
			int velocityX = (sinValue * oldSpeed >> 8) + pushX[i];
			int velocityY = (cosValue * oldSpeed >> 8) + pushY[i];
			if (pickupActive && !raceFinished) {
				int dx = (x >> 8) - pickupX[pickupIndex];
				int dy = (y >> 8) - pickupY[pickupIndex];
				// The pickup is hit inside a box of 15 pixels across and 15 pixels down, lying
				// mostly below the pickup point. In mode 3 it gives score; otherwise it gives 125
				// frames of boost.
				if (dx > -8 && dx < 8 && dy > -2 && dy < 14) {
					pickupActive = false;
					if (gameMode == 3) {
						if (playerIndex == i) score += 100;
					}
					else boostTimer[i] = 125;
				}
			}
			if (jumpSpeed[i] == 0) {
				addParticle(x, y, -velocityX, -velocityY, false, false);
				if (boostTimer[i] > 0) {
					addParticle(x, y, -velocityX, -velocityY, false, true);
					addParticle(x, y, -velocityX * 2, -velocityY * 2, false, true);
					addParticle(x, y, -velocityX * 3, -velocityY * 3, false, true);
				}
			}
			// is the car heading against the direction of the tile it is on
			switch (track.getTile(x >> 11, y >> 11)) {
				case 1:
				case 9:
				case 11:
				case 14:
				case 38:
					if (direction > 512) againstTrack = true;
					break;
				case 2:
				case 15:
				case 39:
					if (direction >= 128 && direction <= 640) break;
					againstTrack = true;
					break;
				case 3:
				case 16:
				case 40:
					if (direction >= 256 && direction <= 768) break;
					againstTrack = true;
					break;
				case 4:
				case 17:
				case 41:
					if (direction >= 384 && direction <= 896) break;
					againstTrack = true;
					break;
				case 5:
				case 10:
				case 12:
				case 18:
				case 42:
					if (direction < 512) againstTrack = true;
					break;
				case 6:
				case 19:
				case 43:
					if (direction < 640 && direction > 128) againstTrack = true;
					break;
				case 7:
				case 20:
				case 44:
					if (direction < 768 && direction > 256) againstTrack = true;
					break;
				case 8:
				case 21:
				case 45:
					if (direction < 896 && direction > 384) againstTrack = true;
					break;
				case 13:
					if (junctionDirection == 0 && direction < 512) againstTrack = true;
					if (junctionDirection == 1 && direction > 512) againstTrack = true;
					if (junctionDirection == 2 && direction > 256 && direction < 768) againstTrack = true;
					if (junctionDirection == 3 && (direction < 256 || direction > 768)) againstTrack = true;
					break;
				default:
					break;
			}
			accelStep[i] = 0;
			// The velocity is shifted down by 4 before squaring so the products stay in int range,
			// then scaled back. For example, a velocity of (4096, 0) gives 256 squared, which is
			// 65536, and a length of 4096.
			int stepX = velocityX >> 4;
			int stepY = velocityY >> 4;
			int remaining = isqrt(stepX * stepX + stepY * stepY) << 4;
			int total = remaining;
			// move in steps of at most 1792 so no tile is skipped
			while (remaining > 0) {
				int chunk = remaining;
				if (chunk > 1792) chunk = 1792;
				int dx = velocityX * chunk / total;
				int dy = velocityY * chunk / total;
				remaining -= 1792;
				int fromX = posX[i];
				int fromY = posY[i];
				int tile = track.getTile(fromX >> 11, fromY >> 11);
				if (jumpSpeed[i] == 0) {
					accelStep[i] = randomInt(speed[i] >> 4) & 1;
					// Tiles 14 to 37 are off-track. On them the car shakes more on tiles 14 to 21
					// and is slowed by 1/8 of maxSpeed while above half of it.
					if (tile >= 14 && tile < 38) {
						if (tile >= 14 && tile <= 21) accelStep[i] = randomInt(speed[i] >> 4) & 3;
						switch (tile) {
							case 30:
								// Tiles 30 to 37 are walls. A velocity part heading into the wall
								// is reversed at 1/16 of its size, then the car crashes with level
								// 0. In mode 3, 25 points are taken away, but the score never goes
								// below 0.
								if (dx < 0) dx = -dx >> 4;
								break;
							case 31:
								if (dx < 0) dx = -dx >> 4;
								if (dy < 0) dy = -dy >> 4;
								break;
							case 32:
								if (dy < 0) dy = -dy >> 4;
								break;
							case 33:
								if (dx > 0) dx = -dx >> 4;
								if (dy < 0) dy = -dy >> 4;
								break;
							case 34:
								if (dx > 0) dx = -dx >> 4;
								break;
							case 35:
								if (dx > 0) dx = -dx >> 4;
								if (dy > 0) dy = -dy >> 4;
								break;
							case 36:
								if (dy > 0) dy = -dy >> 4;
								break;
							case 37:
								if (dx < 0) dx = -dx >> 4;
								if (dy > 0) dy = -dy >> 4;
								break;
							default:
								break;
						}
						if (tile >= 30 && tile <= 37) {
							level[i] = 0;
							speed[i] = 0;
							if (gameMode == 3 && playerIndex == i) {
								score -= 25;
								if (score < 0) score = 0;
							}
						}
						int halfMax = maxSpeed[i] / 2;
						if (halfMax < 1) halfMax = 1;
						if (speed[i] > halfMax) {
							int slowdown = maxSpeed[i] >> 3;
							if (slowdown < 1) slowdown = 1;
							speed[i] -= slowdown;
						}
					}
					if (speed[i] > maxSpeed[i] >> 1 && turnAmount > turnRate[i] >> 1) addStreak(fromX >> 8, fromY >> 8, fromX + dx >> 8, fromY + dy >> 8);
				}
				else anim = 34;
				int fromTile = tile;
				// Tiles 38 to 45 lie over another tile. The tile one row below is used for ramp
				// checks instead.
				if (fromTile >= 38 && fromTile <= 45) fromTile = track.getTile(fromX >> 11, (fromY >> 11) + 1);
				int toTile = track.getTile(fromX + dx >> 11, fromY + dy >> 11);
				if (toTile >= 38 && fromTile <= 45) toTile = track.getTile(fromX + dx >> 11, (fromY + dy >> 11) + 1);
				// tiles 9 to 12 are ramps: they raise the car and may launch it into a jump
				if (dx != 0) {
					// A change of direction on a ramp tile moves the level by one so that going
					// back down undoes the climb.
					if (dx < 0 && lastStepX[i] > 0) {
						if (toTile == 9 || toTile == 12) {
							rampLevel[i]++;
							if (rampLevel[i] > 2) rampLevel[i] = 2;
						}
						else if (toTile == 11 || toTile == 10) {
							rampLevel[i]--;
							if (rampLevel[i] < 0) rampLevel[i] = 0;
						}
					}
					else if (dx > 0 && lastStepX[i] < 0) {
						if (toTile == 9 || toTile == 12) {
							rampLevel[i]--;
							if (rampLevel[i] < 0) rampLevel[i] = 0;
						}
						else if (toTile == 11 || toTile == 10) {
							rampLevel[i]++;
							if (rampLevel[i] > 2) rampLevel[i] = 2;
						}
					}
					lastStepX[i] = dx;
					if (dx > 0) {
						if (fromTile == 9 || fromTile == 11 || toTile == 9 || toTile == 11) {
							if (fromX >> 11 != fromX + dx >> 11) {
								if (fromTile == 9) {
									rampLevel[i]++;
									if (rampLevel[i] > 2) rampLevel[i] = 2;
									// A jump starts only when the car leaves a ramp's top tile
									// faster than half its top speed. The jump speed is the
									// current speed, the heading is set straight right or left to
									// match the sprite side, and the player may get one of
									// messages 40 to 44, never the same one twice in a row.
									if (toTile != 9 && speed[i] > maxSpeed[i] >> 1) {
										jumpSpeed[i] = speed[i];
										moveRight[i] = randomInt(2);
										anim = 34;
										if (!deathFade[i].flipped) def[i] = 256;
										else def[i] = 768;
										if (i == playerIndex && speed[i] > maxSpeed[i] * 3 >> 2) {
											int message = 40 + randomInt(5);
											if (message == gearColor2 && ++message > 44) message = 40;
											gearColor2 = message;
											gearColorTime = 0;
										}
									}
								}
								else if (fromTile == 11) {
									rampLevel[i]--;
									if (rampLevel[i] < 0) rampLevel[i] = 0;
								}
							}
						}
						else if ((fromTile == 10 || fromTile == 12 || toTile == 10 || toTile == 12) && fromX >> 11 != fromX + dx >> 11) {
							if (fromTile == 12) {
								rampLevel[i]++;
								if (rampLevel[i] > 2) rampLevel[i] = 2;
								if (toTile != 12 && speed[i] > maxSpeed[i] >> 1) {
									jumpSpeed[i] = speed[i];
									moveRight[i] = randomInt(2);
									anim = 34;
									if (!deathFade[i].flipped) def[i] = 256;
									else def[i] = 768;
								}
							}
							else if (fromTile == 10) {
								rampLevel[i]--;
								if (rampLevel[i] < 0) rampLevel[i] = 0;
							}
						}
						// Inside a ramp tile, the height grows with the position in the tile. The
						// masked value, 0 to 1792, times 6 and shifted by 3 adds up to 1344. For
						// example, 1024 adds 768.
						groundHeight[i] = (rampLevel[i] << 8) * 6;
						if (toTile == 9) {
							groundHeight[i] += (fromX + dx & 0x700) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 11) {
							anim = 34;
							groundHeight[i] -= (fromX + dx & 0x700) * 6 >> 3;
						}
						else if (toTile == 10) {
							groundHeight[i] -= (fromX + dx & 0x700) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 12) {
							anim = 34;
							groundHeight[i] += (fromX + dx & 0x700) * 6 >> 3;
						}
					}
					else {
						if (fromTile == 9 || fromTile == 11 || toTile == 9 || toTile == 11) {
							if (fromX >> 11 != fromX + dx >> 11) {
								if (fromTile == 11) {
									rampLevel[i]++;
									if (rampLevel[i] > 2) rampLevel[i] = 2;
									if (toTile != 11 && speed[i] > maxSpeed[i] >> 1) {
										jumpSpeed[i] = speed[i];
										moveRight[i] = randomInt(2);
										anim = 34;
										if (!deathFade[i].flipped) def[i] = 256;
										else def[i] = 768;
									}
								}
								else if (fromTile == 9) {
									rampLevel[i]--;
									if (rampLevel[i] < 0) rampLevel[i] = 0;
								}
							}
						}
						else if ((fromTile == 10 || fromTile == 12 || toTile == 10 || toTile == 12) && fromX >> 11 != fromX + dx >> 11) {
							if (fromTile == 10) {
								rampLevel[i]++;
								if (rampLevel[i] > 2) rampLevel[i] = 2;
								if (toTile != 10 && speed[i] > maxSpeed[i] >> 1) {
									jumpSpeed[i] = speed[i];
									moveRight[i] = randomInt(2);
									anim = 34;
									if (!deathFade[i].flipped) def[i] = 256;
									else def[i] = 768;
									if (i == playerIndex) {
										int message = 40 + randomInt(5);
										if (message == gearColor2 && ++message > 44) message = 40;
										gearColor2 = message;
										gearColorTime = 0;
									}
								}
							}
							else if (fromTile == 12) {
								rampLevel[i]--;
								if (rampLevel[i] < 0) rampLevel[i] = 0;
							}
						}
						groundHeight[i] = (rampLevel[i] << 8) * 6;
						if (toTile == 11) {
							// When moving left, the same slope is measured from the tile's other
							// edge.
							groundHeight[i] += (1792 - (fromX + dx & 0x700)) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 9) {
							anim = 34;
							groundHeight[i] += ((fromX + dx & 0x700) - 1792) * 6 >> 3;
						}
						else if (toTile == 12) {
							groundHeight[i] += ((fromX + dx & 0x700) - 1792) * 6 >> 3;
							if (rampLevel[i] == 0) anim = 34;
							else anim = 35;
						}
						else if (toTile == 10) {
							anim = 34;
							groundHeight[i] += (1792 - (fromX + dx & 0x700)) * 6 >> 3;
						}
					}
				}
				x = fromX + dx;
				y = fromY + dy;
				posX[i] = x;
				posY[i] = y;
			}
			// Height falls by 512 each moving frame but never below the ground. While above the
			// ground, the jump frame 35 is shown.
			carHeight[i] -= 512;
			if (carHeight[i] < groundHeight[i]) carHeight[i] = groundHeight[i];
			if (carHeight[i] > groundHeight[i]) anim = 35;
			int pixelX = x >> 8;
			int pixelY = y >> 8;
			int seg = segment[i];
			if (againstTrack) seg--;
			if (seg < 0) seg = 0;
			// find the track segment the car is in and project it onto the centre line
			for (int tries = 0; tries < segmentCount; tries++) {
				int startX;
				int startY;
				int endX;
				int endY;
				if (!segmentReversed[seg]) {
					startX = edgeAX[seg + 1];
					startY = edgeAY[seg + 1];
					endX = edgeAX[seg];
					endY = edgeAY[seg];
				}
				else {
					startX = edgeAX[seg];
					startY = edgeAY[seg];
					endX = edgeAX[seg + 1];
					endY = edgeAY[seg + 1];
				}
				int cornerX = edgeBX[seg];
				int cornerY = edgeBY[seg];
				int nextCornerX = edgeBX[seg + 1];
				int nextCornerY = edgeBY[seg + 1];
				// These are cross products of each quad edge with the car point. The car is inside
				// the segment only when all four have the sign of side1. A point exactly on the
				// first edge, where side1 is 0, is never inside.
				int side1 = (endX - startX) * (pixelY - startY) - (endY - startY) * (pixelX - startX);
				int side2 = (cornerX - endX) * (pixelY - endY) - (cornerY - endY) * (pixelX - endX);
				if ((side2 >= 0 && side1 > 0) || (side2 < 0 && side1 < 0)) {
					int side3 = (nextCornerX - cornerX) * (pixelY - cornerY) - (nextCornerY - cornerY) * (pixelX - cornerX);
					if ((side3 >= 0 && side1 > 0) || (side3 < 0 && side1 < 0)) {
						int side4 = (startX - nextCornerX) * (pixelY - nextCornerY) - (startY - nextCornerY) * (pixelX - nextCornerX);
						if ((side4 >= 0 && side1 > 0) || (side4 < 0 && side1 < 0)) {
							int baseX = edgeAX[seg + 1];
							int baseY = edgeAY[seg + 1];
							int edgeX = edgeAX[seg];
							int edgeY = edgeAY[seg];
							int distance = 0;
							// The race distance is the sum of the lengths of all earlier segments
							// plus the car's absolute offset along the centre line of this one.
							for (int k = 0; k < seg; k++) distance += segmentLength[k];
							int type = segmentType[seg];
							if (type == 42 || type == 38) {
								// t is the car's fraction, scaled by 256, along the segment's
								// length. The fraction across is then mapped onto the centre-line
								// points. nextCornerY must differ from baseY here.
								int t = (pixelY - baseY << 8) / (nextCornerY - baseY);
								int farX = baseX + ((nextCornerX - baseX) * t >> 8);
								int nearX = edgeX + ((cornerX - edgeX) * t >> 8);
								int fraction = farX - nearX;
								if (fraction != 0) fraction = (pixelX - nearX << 8) / fraction;
								int railPos = centerX[seg] + ((centerX[seg + 1] - centerX[seg]) * fraction >> 8);
								railX[i] = railPos;
								railY[i] = centerY[seg];
								int offset = centerX[seg] - railPos;
								if (offset > 0) distance += offset;
								else distance -= offset;
							}
							else if (type == 44 || type == 40) {
								int t = (pixelX - baseX << 8) / (nextCornerX - baseX);
								int farY = baseY + ((nextCornerY - baseY) * t >> 8);
								int nearY = edgeY + ((cornerY - edgeY) * t >> 8);
								int fraction = farY - nearY;
								if (fraction != 0) fraction = (pixelY - nearY << 8) / fraction;
								int railPos = centerY[seg] + ((centerY[seg + 1] - centerY[seg]) * fraction >> 8);
								railX[i] = centerX[seg];
								railY[i] = railPos;
								int offset = railPos - centerY[seg];
								if (offset > 0) distance += offset;
								else distance -= offset;
							}
							else if (type == 41 || type == 45) {
								// diagonal segment: rotate by 45 degrees (181 / 256 is about 1 / sqrt 2)
								int edgeDx = edgeX - baseX;
								int edgeDy = edgeY - baseY;
								int cornerDx = cornerX - baseX;
								int cornerDy = cornerY - baseY;
								int nextDx = nextCornerX - baseX;
								int nextDy = nextCornerY - baseY;
								int carDx = pixelX - baseX;
								int carDy = pixelY - baseY;
								int rotX = 181 * edgeDx >> 8;
								int rotY = 181 * edgeDy >> 8;
								int edgeU = rotX - rotY;
								int edgeV = rotX + rotY;
								int cornerRotX = 181 * cornerDx >> 8;
								int cornerRotY = 181 * cornerDy >> 8;
								int cornerU = cornerRotX - cornerRotY;
								int cornerV = cornerRotX + cornerRotY;
								int nextU = (181 * nextDx >> 8) - (181 * nextDy >> 8);
								int carRotX = 181 * carDx >> 8;
								int carRotY = 181 * carDy >> 8;
								int carU = carRotX - carRotY;
								int t = (carRotX + carRotY << 8) / cornerV;
								int farU = nextU * t >> 8;
								int nearU = edgeU + ((cornerU - edgeU) * t >> 8);
								int fraction = farU - nearU;
								if (fraction != 0) fraction = (carU - nearU << 8) / fraction;
								int centerDx = centerX[seg] - baseX;
								int centerDy = centerY[seg] - baseY;
								int centerRotX = 181 * centerDx >> 8;
								int centerRotY = 181 * centerDy >> 8;
								int centerU = centerRotX - centerRotY;
								int centerV = centerRotX + centerRotY;
								int along = ((181 * (centerX[seg + 1] - baseX) >> 8) - (181 * (centerY[seg + 1] - baseY) >> 8)
										- centerU) * fraction >> 8;
								int projU = along + centerU;
								int projV = centerV;
								int backX = 181 * projU >> 8;
								int backY = 181 * projV >> 8;
								int localX = backX + backY;
								int localY = -backX + backY;
								int worldX = localX + baseX;
								int worldY = localY + baseY;
								railX[i] = worldX;
								railY[i] = worldY;
								if (along > 0) distance += along;
								else distance -= along;
							}
							else if (type == 43 || type == 39) {
								// This is the same as the other diagonal but rotated the opposite
								// way. cornerV must not be 0.
								int edgeDx = edgeX - baseX;
								int edgeDy = edgeY - baseY;
								int cornerDx = cornerX - baseX;
								int cornerDy = cornerY - baseY;
								int nextDx = nextCornerX - baseX;
								int nextDy = nextCornerY - baseY;
								int carDx = pixelX - baseX;
								int carDy = pixelY - baseY;
								int rotX = 181 * edgeDx >> 8;
								int rotY = 181 * edgeDy >> 8;
								int edgeU = rotX + rotY;
								int edgeV = -rotX + rotY;
								int cornerRotX = 181 * cornerDx >> 8;
								int cornerRotY = 181 * cornerDy >> 8;
								int cornerU = cornerRotX + cornerRotY;
								int cornerV = -cornerRotX + cornerRotY;
								int nextU = (181 * nextDx >> 8) + (181 * nextDy >> 8);
								int carRotX = 181 * carDx >> 8;
								int carRotY = 181 * carDy >> 8;
								int carU = carRotX + carRotY;
								int t = (-carRotX + carRotY << 8) / cornerV;
								int farU = nextU * t >> 8;
								int nearU = edgeU + ((cornerU - edgeU) * t >> 8);
								int fraction = farU - nearU;
								if (fraction != 0) fraction = (carU - nearU << 8) / fraction;
								int centerDx = centerX[seg] - baseX;
								int centerDy = centerY[seg] - baseY;
								int centerRotX = 181 * centerDx >> 8;
								int centerRotY = 181 * centerDy >> 8;
								int centerU = centerRotX + centerRotY;
								int centerV = -centerRotX + centerRotY;
								int along = ((181 * (centerX[seg + 1] - baseX) >> 8)
										+ (181 * (centerY[seg + 1] - baseY) >> 8) - centerU) * fraction >> 8;
								int projU = along + centerU;
								int projV = centerV;
								int backX = 181 * projU >> 8;
								int backY = 181 * projV >> 8;
								int localX = backX - backY;
								int localY = backX + backY;
								int worldX = localX + baseX;
								int worldY = localY + baseY;
								railX[i] = worldX;
								railY[i] = worldY;
								if (along > 0) distance += along;
								else distance -= along;
							}
							trackDistance[i] = distance;
							if (segment[i] != seg) {
								// Marking both the old and new segments lets a car that skips one
								// in a single frame still count it.
								segmentVisited[i][seg] = true;
								segmentVisited[i][segment[i]] = true;
								// a lap counts only when every segment was passed
								if (seg == 0 && segment[i] == segmentCount - 1) {
									boolean allVisited = true;
									for (int k = 0; k < segmentCount; k++) {
										if (!segmentVisited[i][k]) allVisited = false;
										segmentVisited[i][k] = false;
									}
									if (allVisited) {
										lapsCompleted[i]++;
										if (i == playerIndex) {
											if (gameMode != 0) lapMessageTimer = 12;
											int newRecord = 0;
											// Each track has four record slots. Slot 13 holds lap
											// frames, 14 seconds, 15 minutes and 16 the best
											// score. A stored minute value of -1 means no record
											// yet. No lap record is saved in mode 3.
											int recordBase = (trackNumber - 1) * 4;
											int savedMinutes = getRecord(15 + recordBase);
											if (savedMinutes == -1) newRecord = 1;
											else if (savedMinutes >= lapMinutes) {
												if (savedMinutes == lapMinutes) {
													int savedSeconds = getRecord(14 + recordBase);
													if (savedSeconds >= lapSeconds) {
														if (savedSeconds == lapSeconds) {
															if (getRecord(13 + recordBase) > lapFrames) newRecord = 1;
														}
														else newRecord = 1;
													}
												}
												else newRecord = 1;
											}
											if (gameMode == 3) newRecord = 0;
											if (gameMode == 5 && getRecord(6) == 3 && racePosition <= 1) lap++;
											if (newRecord == 1) {
												bestLap = 32;
												best1 = lapMinutes;
												best2 = lapSeconds;
												best3 = lapFrames;
												setRecord(15 + recordBase, lapMinutes);
												setRecord(14 + recordBase, lapSeconds);
												setRecord(13 + recordBase, lapFrames);
												anyHadPassed = true;
											}
											int newBestLap = 0;
											if (raceBestFrames != -1) {
												if (raceBestMinutes >= lapMinutes) {
													if (raceBestMinutes == lapMinutes) {
														if (raceBestSeconds >= lapSeconds) {
															if (raceBestSeconds == lapSeconds) {
																if (raceBestFrames > lapFrames) newBestLap = 1;
															}
															else newBestLap = 1;
														}
													}
													else newBestLap = 1;
												}
											}
											else newBestLap = 1;
											if (newBestLap == 1) {
												raceBestFrames = lapFrames;
												raceBestSeconds = lapSeconds;
												raceBestMinutes = lapMinutes;
											}
											lapFrames = 0;
											lapSeconds = 0;
											lapMinutes = 0;
											// The race ends when laps is exceeded, since the
											// crossing at the start counts once. The count is then
											// clamped back to laps for display.
											if (lapsCompleted[i] > laps) {
												lapsCompleted[i] = laps;
												if (gameMode != 0) {
													raceFinished = true;
													if (gameMode == 4) {
														int maxPosition = 1;
														// In mode 4, the allowed finishing place is 3 for
														// tracks below lap3, 2 up to lap4 and 1 after.
														if (trackNumber >= 1 && trackNumber < lap3) maxPosition = 3;
														else if (trackNumber >= lap3 && trackNumber < lap4) maxPosition = 2;
														if (racePosition <= maxPosition) select(2);
														else select(1);
													}
													else if (gameMode == 5) {
														int won = 0;
														if (getRecord(6) == 1) {
															if (racePosition <= 2) won = 1;
														}
														else if (getRecord(6) == 2) {
															if (anyHadPassed) won = 1;
														}
														else if (getRecord(6) == 3) {
															if (lap == laps) won = 1;
														}
														else if (getRecord(6) == 4 && anyHadPassed && racePosition == 1) won = 1;
														if (won == 1) select(2);
														else select(1);
													}
													else if (racePosition == 1) select(2);
													else select(1);
													if (gameMode == 3) {
														score += 100 * (carCount - racePosition);
														if (getRecord(16 + recordBase) < score) setRecord(16 + recordBase, score);
													}
												}
											}
											// time gap between the player and the leading car
											if (gapState == 0) {
												gapState = 1;
												gapLap = lapsCompleted[i];
												gapMinutes = raceMinutes;
												gapSeconds = raceSeconds;
												gapFrames = raceFrames;
												playerAhead = true;
											}
											if (gapState == 2) {
												gapState = 0;
												for (int k = 0; k < carCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
												gapTimer = 32;
												// Times are in frames at 20 per second, so 1200 make
												// a minute. For example, 1234 gives 1 minute, 1
												// second and 14 frames. Gaps over 9 minutes are not
												// shown.
												int raceTime = raceMinutes * 60 * 20 + raceSeconds * 20 + raceFrames;
												int gapTime = gapMinutes * 60 * 20 + gapSeconds * 20 + gapFrames;
												int difference;
												if (gameMode == 2) difference = gapTime - raceTime;
												else difference = raceTime - gapTime;
												gapDiffMinutes = difference / 1200;
												gapDiffSeconds = difference / 20 % 60;
												gapDiffFrames = difference % 20;
												if (gapDiffMinutes > 9) gapTimer = 0;
											}
											if (gapState == 3) {
												gapState = 0;
												for (int k = 0; k < carCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
											}
										}
										else {
											if (gapState == 1) {
												gapState = 0;
												for (int k = 0; k < carCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
												gapTimer = 32;
												int raceTime = raceMinutes * 60 * 20 + raceSeconds * 20 + raceFrames;
												int gapTime = gapMinutes * 60 * 20 + gapSeconds * 20 + gapFrames;
												int difference;
												if (gameMode == 2) difference = gapTime - raceTime;
												else difference = raceTime - gapTime;
												gapDiffMinutes = difference / 1200;
												gapDiffSeconds = difference / 20 % 60;
												gapDiffFrames = difference % 20;
												if (gapDiffMinutes > 9) gapTimer = 0;
											}
											if (gapState == 0) {
												gapState = 2;
												gapLap = lapsCompleted[i];
												gapMinutes = raceMinutes;
												gapSeconds = raceSeconds;
												gapFrames = raceFrames;
												playerAhead = false;
											}
											if (gapState == 3) {
												gapState = 0;
												for (int k = 0; k < carCount; k++) {
													if (lapsCompleted[k] < gapLap) {
														gapState = 3;
														break;
													}
												}
											}
										}
									}
								}
							}
							segment[i] = seg;
							break;
						}
					}
				}
				seg++;
				if (seg >= segmentCount) seg = 0;
			}
		}
		wrongWay[i] = againstTrack;
		int jumpLimit = 3328;
		int halfSpeed = 1024 >> 1;
		int halfLimit = jumpLimit >> 1;
		// Above half the jump limit and at high speed, the airborne sprite 36 or 37, plus
		// moveRight, replaces the heading frame. The higher sprite also gives 5 points in mode 3.
		if (carHeight[i] > halfLimit && speed[i] > 1024) {
			deathFade[i].state = 2;
			if (carHeight[i] > (halfLimit >> 1) + 256) {
				if (playerIndex == i && gameMode == 3) score += 5;
				deathFade[i].id2 = 37 + moveRight[i];
			}
			else deathFade[i].id2 = 36 + moveRight[i];
			deathFade[i].update();
		}
		else {
			int dir = def[i];
			dir += 32;
			int frame = dir >> 6;
			if (frame < 0) frame = 0;
			if (frame > 15) frame = 15;
			deathFade[i].state = 2;
			if (frame < 9) {
				// The straight-up frames, 4 and 12 when mirrored, show the ramp animation when one
				// was set. Turning adds 9 or 18 to pick the leaning frame set, and mirroring swaps
				// which side adds which.
				if (frame == 4 && anim != -1) frame = anim;
				else {
					if (turningLeft) frame += 18;
					if (turningRight) frame += 9;
				}
				if (frame < 0) frame = 0;
				deathFade[i].id2 = frame;
				deathFade[i].flipped = false;
				deathFade[i].update();
			}
			else {
				int mirrored;
				if (frame == 12 && anim != -1) mirrored = anim;
				else {
					mirrored = 16 - frame;
					if (turningLeft) mirrored += 9;
					if (turningRight) mirrored += 18;
				}
				if (mirrored < 0) mirrored = 0;
				deathFade[i].id2 = mirrored;
				deathFade[i].flipped = true;
				deathFade[i].update();
			}
		}
		return true;
	}
}
