import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	public  static int displayFlags;
	public  static GameScreen gameScreen;
	public  static SoundPlayer soundPlayer;
	private static int  timer;
	private static int  stateFlags;
	public  static int  phase2;
	private static int  fadeLevel;
	private static int  effectId;
	private static int  frameCounter;

	private static Image  spriteSheet, blackSprites;
	private static byte[] frameData;
	private static Image  imgCursor, ballImage2, markerImage;
	private static byte[] frameData2;

	private static boolean demoMode;
	private static int actionCount;
	public  static int playerCount;

	private static byte frameTable[] =
	{
		30,0,5,
		30,2,4,
		31,1,4,
		31,3,5
	};

	private static int markerRows[]={325,348,82,103};
	private static int menuRow, bonusLevel;

	private static int[] cursors = {10, 10};
	private static byte[] keypad = new byte[10];

	private static short hudCoords[] =
	{
		312,292, 311,289, 1293,42, 1292,39,
	};

	private static int[] playerState;

	private static int sideIndex, cameraY, sector;
	public  static int[][] spriteData;
	public  static int[][][] units;

	private static int currentSide;

	private static byte[] clearTable;

	private static int  animTick;
	private static int  attackTarget, aimTarget;
	private static boolean redAim;
	private static int  penaltyTimer, crowdCounter, flashTimer;
	private static int  activeMarkerX, activeMarkerY, markerDirB;
	private static int  bestMarkerX, bestMarkerY, markerDirC;
	private static int  activeMask;
	private static int  bestScore, comboCount, celebrationTimer;
	private static int  deltaY;
	private static int  cornerCount, pendingAction;
	private static int  leaderIndex, leaderSide;
	private static boolean aiEnabled;
	private static int  frameIndex;
	private static int  currentSlot, cursorSlot, defaultSprite, cursorSide, phase, lastPhase;
	public  static boolean goalScored;
	private static boolean halted;
	private static int  hudTimer;
	private static int  pendingState, bounceHeight;
	private static boolean chasing;
	private static int  blinkPhase, blinkTimer;

	private static Image  panelImage, hudImage;
	private static byte[] animFrames;
	private static int[] sinTable;

	public static void paintScene(final Graphics g)
	{
		// Render the pitch scene.
		// Camera follows the player position (or the tracked entity).
		int gxVal, gyVal;
		deltaY = 0;

		// States from 4096 up follow the ball. The look-ahead toward the attacking end is 16
		// pixels in state 262144 and 6 pixels otherwise.
		if (stateFlags >= 4096)
		{
			gxVal = playerState[0]; gyVal = playerState[1];
			celebrationTimer = 0;

			if (stateFlags == 262144)
			{
				if (spriteData[currentSide][6]==1) deltaY = 0x100000;
				else deltaY = -0x100000;
			}
			else
				if (spriteData[currentSide][6]==1) deltaY = 0x60000;
				else deltaY = -0x60000;

		    if ((stateFlags & 0x13e000) != 0 && currentSide==0 && pendingState != -1 && bounceHeight >= 18)
		    {
			      // Follow the selected unit instead
			      gxVal = units[0][pendingState][0]; gyVal = units[0][pendingState][1];
		    }

		    gxVal += celebrationTimer; gyVal += deltaY;
		}
		else
		{
			gxVal = playerState[6]+celebrationTimer; gyVal = playerState[7]+deltaY;
			int coords[] = units[currentSide][10];

			if (stateFlags == 32)
			{
				coords = null;
				timer--; if (timer<0) applyTurnChange(pendingAction);
			}
		    else if (stateFlags == 2)
			{
				if (!goalScored) { coords = null; gxVal = playerState[0]; gyVal = playerState[1]; }

				if (displayFlags != 0 || GameScreen.gameMode==0)
				{
					executeTurn(spriteData[0]);
					executeTurn(spriteData[1]);

					int eux=units[currentSide][10][0],euy=units[currentSide][10][1];
					bestScore = ((eux+euy)*3 >> 15)+95;
					comboCount = ((eux-euy)*3 >> 17)+264;
				}

		        if (spriteData[0][5] == 11 && spriteData[1][5] == 11)
				{
					 timer = 10; stateFlags = 4;
				}
			}
		    else if (stateFlags == 4)
			{
				timer--;
				if (timer<0)
				{
					goalScored = false;
					performAction(spriteData[0], 2, false);
					performAction(spriteData[1], 2, false);
					stateFlags = 4096; frameIndex = 0;
					soundPlayer.playSfx(0, false);
				}
			}
		    else if (stateFlags == 64)
			{
				coords = units[currentSide^1][cursorSlot];
				timer--; if (timer<0) stateFlags = 128;
			}
		    else if (stateFlags == 128)
			{
				timer--;
				if (timer<0)
				{
					playerState[0]=48*65536; playerState[1]=80*65536;
					playerState[2]=0; playerState[3]=0; playerState[4]=0; playerState[5]=0;

					if (cursorSide>1 && spriteData[0][8]!=spriteData[1][8])
					{
						 soundPlayer.playSfx(1, false);
						 displayFlags=0; timer = 72;
						 performAction(spriteData[0], 5, false);
						 performAction(spriteData[1], 5, false);
						 stateFlags = 16;
					}
					else
					{
						performAction(spriteData[0], 1, false);
						performAction(spriteData[1], 1, false);
						stateFlags = 2;
					}
				}
			}
		    else if (stateFlags == 16)
			{
				timer--;
				// A nonzero displayFlags ends this 72-frame wait early, but only after 18 frames.
				if (timer<0 || timer<54 && displayFlags!=0)
				{
					 if (cursorSide==1 && phase==1 && spriteData[0][8]==spriteData[1][8])
					 {
						// Start the penalty shoot-out
						playerCount = 1;
						timer=0;
					    actionCount=0;
	   			        playerCount = 1;
	   			        for (int n=0;n<10;n++) keypad[n] = -1;
		 	   			demoMode = true; cursors[0] = cursors[1] = 10;
		 	   			stateFlags = 2048;
	  			 }
	  			 else if (phase==1 && (lastPhase!=3 || lastPhase==3 && spriteData[0][8]!=spriteData[1][8]))
	  			 {
	  			 	setState(7);
	  			 	return;
	  			 }
	  			 else
	  			 {
					 setState(6);
					 return;
	  			 }
				}
			}
		    else if ((stateFlags & 0x300) != 0)
			{
				coords = null; timer--;
				if (timer<0)
				{
		    		if (stateFlags==512) units[leaderSide][leaderIndex][32] = 4;

					if (GameScreen.languageChoice==0) soundPlayer.playSfx(4, false);
					performAction(spriteData[0], effectId, false);
					performAction(spriteData[1], effectId, false);
					stateFlags = fadeLevel;
				}
			}
		    else if (stateFlags == 1024)
			{
				 coords = null;
				 timer--; if (timer<0) stateFlags = 262144;
			}
		    else if (stateFlags==2048)
			{
				timer--;
				if (timer<0)
				{
					 currentSide=actionCount&1;
					 // Before ten kicks, the shoot-out ends once one side leads by more than half
					 // the kicks left. For example, after 6 kicks with side 0 up, (11−6)>>1 = 2,
					 // so a 3-goal lead ends it. From ten kicks on, it ends when a pair is
					 // complete (side 0 up again) and the scores differ.
					 if (currentSide==0 && actionCount>=10 && spriteData[0][8]!=spriteData[1][8]
					  || actionCount<10 && ( spriteData[currentSide^1][8]-spriteData[currentSide][8]>(10-actionCount+1)>>1
					 						  || spriteData[currentSide][8]-spriteData[currentSide^1][8]>(10-(actionCount+1)+1)>>1))
	 				 {
						displayFlags = 0; timer = 72;
						stateFlags = 16;
						setState(7); return;
	 			 	 }

				  	 if (actionCount>1)
				  	 {
				  	    int z = cursors[currentSide];
				  	    // This steps the kicker cursor down through 0..10, wrapping to 10, past
				  	    // units whose state is 4.
				  	    for (;;) // Skip units whose state is 4
				  	    {
						    z--;
						    if (z<0) z=10;
						    if (units[currentSide][z][32]!=4) break;
						}
						cursors[currentSide]=z;
				  	 }

				  	 playerState[14]=0;

	  				 actionCount++;
	  				 // In sudden death, each new pair drops the oldest two keypad entries and
	  				 // frees the last two.
	  				 if (actionCount>10 && (actionCount&1)==1)
	  				 {
						System.arraycopy(keypad,2,keypad,0,8);
						keypad[9]=keypad[8]=-1;
					 }

 				     frameIndex = 1;
 		             spriteData[1][6] = currentSide; spriteData[0][6] = currentSide^1;

					 playerState[0]=47*65536; playerState[1]=145*65536;
	   				 menuRow=0; bonusLevel=0; playerState[2]=0;
		             playerState[3] = playerState[4] = playerState[5] = 0;

		             performAction(spriteData[0], 14, false);
					 performAction(spriteData[1], 14, false);

                     units[currentSide][0][1] = 110;

		             stateFlags = 524288;
				}
			}

			if (coords!=null) { gxVal = coords[0]; gyVal = coords[1]; }
		}


		if (stateFlags == 4096)
		{
			GameScreen.scores[12+currentSide]++; aiEnabled=true;
		}
		else if ((stateFlags & 0x100800) != 0)
			aiEnabled=true;
		else
			aiEnabled=false;


		if (demoMode)	{ gxVal = 48*65536; gyVal = 155*65536; }
		else if (stateFlags == 262144)
		{
			gxVal = 48*65536;
			if (spriteData[currentSide][6]==0) gyVal=5*65536;
			else gyVal=155*65536;
		}

		if (gxVal<0) gxVal=0;

		int sx, sy;
		// World positions are 16.16 fixed point, and this is the isometric projection used
		// throughout: screen x = (x+y)·3/2^15 + 95, screen y = (x−y)·3/2^17 + 264. For x=48, y=80
		// whole units, x+y gives 128·65536·3>>15 = 768, so sx = 863; x−y gives −48, so sy = 216.
		sx = ((gxVal+gyVal)*3>>15)+95; sy = ((gxVal-gyVal)*3 >> 17) + 264;

		// 0x40000000 marks an unset camera. The first frame snaps the camera to its target instead
		// of easing toward it.
		if (bestScore==0x40000000)
		{
			bestScore = sx; comboCount = sy;
		}
		int dx = sx-bestScore;
		int dy = sy-comboCount;
		// Within 65 pixels the camera closes a quarter of the gap each frame. Farther away it
		// moves the full gap, and the clamps below limit that to 16 pixels per frame on each axis.
		if (dx*dx + dy*dy <= 65*65) { dx>>=2; dy>>=2; }

		if (dx>16) dx=16;
		if (dy>16) dy=16;
		if (dx<-16) dx=-16;
		if (dy<-16) dy=-16;

		// bestScore and comboCount hold the smoothed camera point. Subtracting 88 and 102, half of
		// the 176×204 clip, puts that point at the screen centre.
		int visX=(bestScore+=dx)-88;
		int visY=(comboCount+=dy)-102;

		if  (visX<79) visX=79; if (visX>=1456) visX=1455;
		if (visY<0) visY=0; if (visY>240 -1) visY=240-1;


		drawPitchLines(visX,visY,g);
		g.setColor(0x448800);
		g.setClip(0,0,176,204);

		final int sx0=((playerState[0]+playerState[1])*3>>15)+95-visX;
	    final int sy0=((playerState[0]-playerState[1])*3>>17)-(playerState[2]>>16)+264-visY;

		final int px = playerState[0]>>16;
		final int py = playerState[1]>>16;

		if ((stateFlags&0xc0000)!=0
		&& (currentSide==0 || currentSide==1 && playerCount==2))
		{
			// The cursor is drawn before the players when the ball is in the near half and after
			// them when it is in the far half, so it overlaps them correctly.
			if ((playerState[1]>>16)<80)
			{
				g.setClip(0,0,176,204);
				// Addition binds before the shift, so this is (96+menuRow)/2 whole units: 48 when
				// menuRow is 0.
				int objX = 96+menuRow << 15, objY=0;
				final int xDiff = ((objX+objY)*3>>15)+95-visX;
				final int yDiff = ((objX-objY)*3>>17)+264-visY-(bonusLevel-12);
				g.drawImage(imgCursor, xDiff, yDiff, 0x20|1/*Graphics.BOTTOM|Graphics.HCENTER*/);
		  }
		}

		if (sy0>=0 && sy0<210)
		{
			// Direction to the target, reduced to a sector
			int dirX = sideIndex-(playerState[0]);
			int dirY = cameraY-(playerState[1]);
			dirX>>=15; dirY>>=15;

			// approximateAngle works on a 256-step circle. Adding 16 before masking rounds it to
			// the nearest of 8 sectors, and 250 wraps back to sector 0.
			sector = (approximateAngle(dirX, dirY)+16&0xe0) >> 5;
			if (sector>3)
			{
				if (dirX!=0) playerState[16]=(playerState[16]+(dirX<<1)) & 0xf;
				else playerState[16]=((playerState[16]+(dirY<<1))&0xf)+16;
			}
			else
			{
				if (dirX!=0) playerState[16]=(playerState[16]-(dirX<<1)) & 0xf;
				else playerState[16]=((playerState[16]-(dirY<<1))&0xf)+16;
			}

			if (px>=-10 && px<=106 && py>=-15 && py<=175)
				g.setColor(0x559900);
			else
				g.setColor(0x74593e);

			g.fillRect(sx0-3,sy0,6,3);

			// Depth-sort into a free slot of the draw list
			int slot = (sy0>>2)+playerState[15];
			if (slot<0) slot = 0;
			while (clearTable[slot]>=0)
				if (sy0>=102) slot--;
			    else slot++;

			clearTable[slot]=22;
		}

		for (int markerIdx=0; markerIdx<4; markerIdx++)
		{
			 int zone=markerRows[markerIdx]-visY;
			 if (zone>=0 && zone<270)
			 {
				int slot = zone>>2;
				if (slot<0) slot = 0;
				while (clearTable[slot]>=0)
					if (zone>=102) slot--;
				    else slot++;

			    clearTable[slot]=(byte)(23+markerIdx);
			 }
		}

		boolean crouch=false;
		// activeMask has one bit per unit in loop order, with row 10 side 0 as bit 0. livMsk
		// shifts once per unit, including units that are skipped.
		int livMsk=activeMask;
		markerDirB=-1;
		flashTimer=-1;
		markerDirC=-1;
		for (int row = 10; row >= 0; row--) for (int side = 0; side < 2; side++)
		{
			final int unit[] = units[side][row];

			if (unit[32]<4)
			{
				final int type = unit[10];
				if (type==37 || type==38
				 || type==44 || type==45
				 || (livMsk&1)!=0
				)
					unit[8] = unit[8]+2&0xf;

				if ((livMsk&1)!=0 && unit[6]--<=0)
				{
					applyCommand(unit, spriteData[side],0,0,unit[11]);
				}

				sx=((unit[0]+unit[1])*3>>15)+95-visX;
				sy=((unit[0]-unit[1])*3>>17)+264-visY;

				// Tracked units that are off screen get an edge arrow. The side code is 1 left, 2
				// right, 3 top, 0 bottom, and it picks the marker frame when the arrow is drawn
				// later.
				if (sx<-16 || sx>=192
				 || sy<0 || sy>=236)
				{
					// Off screen: clamp an edge marker for tracked units
					if (side==0
					&&  (row==attackTarget && attackTarget>=0
					 || row==animTick && animTick>=0
					 || cornerCount==row)
					 )
					{
						int rayCast=-1;
						if (sx<0) { sx=0; rayCast=1; }
						else if (sx>169) { sx=169; rayCast=2; }
						else if (sy<0) { sy=0; rayCast=3; }
						else if (sy>197) { sy=197; rayCast=0; }
						if (rayCast==1 || rayCast==2)
						{
							if (sy<0) sy=0;
							if (sy>193) sy=193;
						}
						if (row==attackTarget) { penaltyTimer=sx; crowdCounter=sy; flashTimer=rayCast; }
						else if (row==animTick) { activeMarkerX=sx; activeMarkerY=sy; markerDirB=rayCast; }
						else if (row==cornerCount) { bestMarkerX=sx; bestMarkerY=sy; markerDirC=rayCast; }
					}
				}
				else
				{
					if (unit[32]==2)
					{
						frameCounter++; if (frameCounter<60)
						{
							timer++; activeMask|=unit[7];
						}
					}

					if (unit[0]>-0x80000 &&  unit[0]<104*65536
					&&  unit[1]>-0x80000 &&  unit[1]<168*65536
					&& unit[10]!=45 && unit[10]!=31
					&& unit[10]!=30
					   )
				    {
						g.setColor(0x559900);
						g.fillArc(sx-5,sy-2, 12,3,0,360);
					}


					if (side==0 && unit[14]!=0 && (aimTarget!=-1 || animTick!=-1) && stateFlags == 4096)
					{
						int coordX = (unit[0]>>16) - 48;
						int coordY = (unit[1]>>16);
						boolean clip=false;
						int aimPtr=0;

						if (unit[18]==1) coordY = 160 - coordY;
						if (coordY<60 && (coordX<-30 || coordX>30) && aimTarget!=-1)
						{
							clip=true; g.setColor(0x0000ff); aimPtr=aimTarget;
						}
						else if (redAim)
						{
							clip=true; g.setColor(0xff0000); aimPtr=animTick;
						}
						if (clip)
						{
							g.setClip(0,0,176,204);
							final int angle=approximateAngle(units[0][aimPtr][0]-playerState[0]>>16, units[0][aimPtr][1]-playerState[1]>>16);

							if (--blinkTimer<=0)
							{
								blinkPhase = blinkPhase+1&0x3;
								blinkTimer = 2;
							}

							// sinTable has 256 entries, and adding 64 gives the cosine. The aim
							// dots step outward from the ball as blinkPhase cycles 0 to 3, one
							// step every 2 frames.
							int vx = sinTable[angle&0xff];
							vx = vx*(blinkPhase<<1) + playerState[0];
							int vy = sinTable[angle+64&0xff];
							vy = vy*(blinkPhase<<1) + playerState[1];

							int x = (vx+vy)*3>>15, y=(vx-vy)*3>>17;
							g.fillArc(x+95-visX, y+264-visY, 10,5, 0, 360);
						}
					}

					int slot = sy>>2;
					if (slot<0) slot=0;
					while (clearTable[slot]>=0)
						if (sy>=102) slot--;
					    else slot++;
					// This packs row and side into one byte, at most 10<<1|1 = 21. That keeps
					// every unit code below 22, which is the ball; codes 23 to 26 are the goal
					// markers.
					clearTable[slot]=(byte)(row<<1 | side);
				}

				if (unit[14]!=0) crouch=true;
			}
			livMsk>>=1;
		}
		if (playerState[11]==1 && crouch==false) playerState[11]=0;

		for (int z = 0; z < 59; z++)
		{
			// Masking turns the byte −1 into 0xff, the free marker. Each slot is reset to −1 once
			// drawn, so the list starts empty next frame.
			int type = clearTable[z]&0xff;
			if (type!=0xff)
			{
				clearTable[z]=-1;
				if (type<22)
				{
					final int unit[] = units[type&1][type>>1];

					sx=((unit[0]+unit[1])*3>>15)+95-visX;
					sy=((unit[0]-unit[1])*3>>17)+264-visY;

				 if (unit[2]>0)
				 {
					int roll=sinTable[unit[2]+70&0xff];
					roll=roll>>12;
					if (roll<0) roll=-roll;
					sy-=roll&0xff;
				}

				int sprIdx=unit[17];
				  if (sprIdx == 0x20)
				  {
					 sprIdx = 0x20 + (unit[8] >> 1) + 8 *
					 			   (unit[25] >> 2);
				  }
				  else if (sprIdx == 0x60)
				  {
					sprIdx = 0x60 + (((unit[25] + 4) & 31) >> 3);
				  }
				  else if (sprIdx == 0x64)
					sprIdx = 0x64 + (unit[25] >> 2);
				  else if (sprIdx==0)
					sprIdx = (((unit[25] + 4) & 31) >> 3)*1;
				  else if (sprIdx==4 || sprIdx==12)
				  {
					int frame = 4 + 8 * (1-unit[18]);
					if (sprIdx==4) frame+=0;
					else frame+=4;
				    if (unit[10]==41 || unit[10]==42) frame+=3;
					else if (unit[5]>4 && unit[5]<20) frame+=1;
					else if (unit[5]<10) frame+=2;
					sprIdx = frame;
				  }
				  else if (sprIdx==24 || sprIdx==24)
				  {
					sprIdx = 24 + (unit[25] >> 2);
				  }
				  else if (sprIdx == 0x14)
				  {
					sprIdx = 0x14 + (unit[8] > 10 ? 0 : 1);
				  }

				if ((type&1)==0)
				{
					if ((type>>1)==cornerCount)
						drawSpriteFrame(g, markerImage, frameData2, 9,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + frameData[6 * sprIdx + 5]
											  + 1), true);
					else if (currentSide==0 && (pendingState==(type>>1)
									   || stateFlags == 4096
									   && animTick == (type >> 1)))
						drawSpriteFrame(g, markerImage, frameData2, 4,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + frameData[6 * sprIdx + 5]
											  + 1), true);
				    else if (currentSide==0 && stateFlags == 4096 && attackTarget == (type >> 1))
					 {
						drawSpriteFrame(g, markerImage, frameData2, 14,
										sx - (frameData2[16] >> 1),
										sy - (frameData2[17]
											  + frameData[6 * sprIdx + 5]
											  + 1), true);
				    }
				}

				   if ((type&1)==0) drawSpriteFrame(g, spriteSheet, frameData, sprIdx, sx, sy, false);
				   else drawSpriteFrame(g, blackSprites, frameData, sprIdx, sx, sy, false);
				}
				else if (type==22) // ball
				{
					final int bx=sx0-3, by=sy0-3-(playerState[2]*3>>15);
					g.setClip(bx,by,6,6);
					// The ball frame is the spin phase, 0 to 3, taken from playerState[16], plus
					// four per direction sector.
					final int sprIdx=((playerState[16] >> 2)&3) + 4 * sector;

				 	// Ball frames are 6 pixels tall. Offsets beyond 96 continue in a second column
				 	// 6 pixels to the right; for example frame 17 sits at x 6, y 6.
				 	g.drawImage(ballImage2,bx-(sprIdx*6>96?6:0), by-(sprIdx*6>96?(sprIdx*6-96):0),20/*Graphics.TOP|Graphics.LEFT*/);
				}
				else if (type>=23 && type<=27)
				{
					int i=type-23;
					i<<=1;
					drawGoalEvent(g, hudCoords[i+0]-visX,hudCoords[i+1]-visY, i>>1);
				}
			}
		}
		if ((stateFlags&0xc0000)!=0
		&& (currentSide==0 || currentSide==1 && playerCount==2))
		{
			if ((playerState[1]>>16)>80)
			{
				g.setClip(0,0,176,204);
				int objX=96+menuRow<<15;
				// 10<<20 is 160 whole units in 16.16.
				final int objY = 10<<20;
				final int xDiff = ((objX+objY)*3>>15)+95-visX;
				final int yDiff = ((objX-objY)*3>>17)+264-visY-(bonusLevel-12);
				g.drawImage(imgCursor, xDiff, yDiff, 0x20|1/*Graphics.BOTTOM|Graphics.HCENTER*/);
			}
		}

		g.setClip(0,0,176,204);

		if (!demoMode	 && phase2!=9 && stateFlags==16)
		 drawTeamBadge(g,phase,cursorSide,defaultSprite);

		halted=false;
		if ((stateFlags&0x1fc3c0)!=0 && !demoMode)
		{
   			// After a 9-frame delay the label shows for frames 10 to 35 of the state.
   			if (++hudTimer>3*3 && hudTimer<36)
   			{
	 			halted=true; drawLabel(g,stateFlags,currentSlot);
            }
		}
		else
			hudTimer=0;

		if ( (currentSide==0 || currentSide==1 && playerCount==2
		                && (stateFlags & 0x180000)!=0)
 		   && (stateFlags&0xc1000)!=0)
				drawEnergyBar(g, 174, 194);

		if (currentSide==0 && stateFlags == 4096 && !chasing)
		{
		    if (markerDirB>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, markerDirB+0,
	 								activeMarkerX,activeMarkerY, true);
	 	    if (flashTimer>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, 10+flashTimer,
						 			penaltyTimer, crowdCounter, true);
		    markerDirB = flashTimer-1;
		}

	  	if (stateFlags == 4096)
	  	{
		    if (markerDirC>=0)
		    	drawSpriteFrame(g, markerImage, frameData2, 5+markerDirC,
		    					bestMarkerX,bestMarkerY,true);
		    markerDirC=-1;
		}

	 	GameScreen.letterSpacing=false;
	 	if (phase2!=9 && !demoMode)
		{
    		drawHud(g, 11, 7);
		}
		else
		{
	  		drawPanel(g,2,0);
		}
		GameScreen.letterSpacing=true;
	}

	private static void drawHeader(final Graphics g)
	{
		int xPos=0;
		for (int i=0;i<3;i++)
		{
				drawSpriteFrame(g, hudImage, animFrames, 4, xPos, 0, true);
				// Each advance is the animFrames entry at four times the frame number (16 for
				// frame 4, 20 for frame 5, 24 for frame 6).
				xPos+=animFrames[16];
		}
		drawSpriteFrame(g, hudImage, animFrames, 5, xPos, 0, true);
		xPos+=animFrames[20];

		for (int i=0;i<14;i++)
		{
				drawSpriteFrame(g, hudImage, animFrames, 6, xPos, 0, true);
				xPos+=animFrames[24];
		}
	}

	private static void drawSideBar(final Graphics g)
	{
		int xPos=0;
		for (int i=0;i<24;i++)
		{
				drawSpriteFrame(g, hudImage, animFrames, 1, xPos, 0, true);
				xPos+=animFrames[4];
		}
	}

}
