/*
 * Runs a burst of five particles from one point. emit seeds them, update moves, slows, flickers
 * and fades them once per tick, and draw renders each one as a pixel with four tapered arms.
 * Positions are whole pixels, while velocities and accelerations are in hundredths and are divided
 * by damping when applied. The particles array is shared: emit replaces it, update nulls a
 * particle once its age passes its life and drops the array after every slot is empty, and draw
 * skips null slots.
 */
package app.matrix;

import java.util.Random;

public final class ParticleEmitter {
	Random random = new Random();
	// Velocity divisor applied each update.
	int damping = 100;
	// Per-particle state arrays, null when idle.
	int[][] particles = null;
	// Number of fields per particle (12).
	final byte fieldCount = 12;
	final byte xIndex = 0;
	final byte yIndex = 1;
	final byte vxIndex = 2;
	final byte vyIndex = 3;
	final byte axIndex = 4;
	final byte ayIndex = 5;
	final byte lifeIndex = 6;
	final byte ageIndex = 7;
	final byte colorIndex = 8;	
	final byte flagIndex = 9;
	final byte scaleIndex = 10;
	final byte seedIndex = 11;
	/**
	 * Set by emit so the first update afterwards leaves the new particles at their spawn
	 * positions.
	 */
	boolean skipNextUpdate = false;
	int maxAlpha = 255;
	int minAlpha = 150;
	int spawnRate = 60;
	int fadeSteps = 40;
	int frameCounter = 0;
	int paletteIndex = 0;
	int[] palette = { 0xffffff, 0xffffaa, 0x77ddff, 0xff9999, 0xbbffbb, 0xaaffff, 0xff99ff };
	int fadeThreshold = 10;
	int drawScalePercent = 70;
	/**
	 * Masking with 0x7fff0000 keeps the value non-negative, so the remainder lands in range; needs
	 * max >= min.
	 */
	private int randomInRange(int min, int max) {
		// Random int in [min, max].
		return (random.nextInt() & 0x7fff0000) % (max - min + 1) + min;
    }	
	public final void update() {
		if (particles == null)
			return;		
		if (skipNextUpdate){
			skipNextUpdate=false;
			return;
		}
		// Counts only slots that are already null; a particle that expires in this pass is not
		// counted, so the array is dropped on a later update.
		int count = 0;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				count++;
				continue;
			}
			particles[i][ageIndex]++;
			if (particles[i][ageIndex] > particles[i][lifeIndex]) {
				particles[i]=null;
				continue;
			}
			particles[i][xIndex] += particles[i][vxIndex]/damping;
			particles[i][yIndex] += particles[i][vyIndex]/damping;
			// Acceleration is seeded against velocity, so speed shrinks until a step would reach
			// zero or flip sign; velocity is then held at 100 in its old direction. Example: vx
			// 525 with ax -520 gives 5, then -515, so vx becomes 100.
			if (particles[i][vxIndex] != 0) {
				
				int speed = particles[i][vxIndex] + particles[i][axIndex];

				int sign = Math.abs(particles[i][vxIndex]) / particles[i][vxIndex];
				if (speed == 0 || Math.abs(speed) / speed != sign) {
					particles[i][vxIndex] = sign * 100;
				} else {
					particles[i][vxIndex] = speed;
				}
			}
			if (particles[i][vyIndex] != 0) {
				int speed = particles[i][vyIndex] + particles[i][ayIndex];
				int sign = Math.abs(particles[i][vyIndex]) / particles[i][vyIndex];
				if (speed == 0 || Math.abs(speed) / speed != sign) {
					particles[i][vyIndex] = sign * 100;
				} else {
					particles[i][vyIndex] = speed;
				}
			}		
			particles[i][colorIndex] = (particles[i][colorIndex] & 0xffffff)
					+ (randomInRange(minAlpha, maxAlpha) << 24);
			
			// In the last fadeThreshold ticks alpha scales by the ticks left: with life 15 and age
			// 8, alpha 200 becomes 140.
			if (particles[i][lifeIndex] - particles[i][ageIndex] <= fadeThreshold) {
				particles[i][colorIndex] = ((((particles[i][colorIndex]>>24&0x0ff)
						* (particles[i][lifeIndex] - particles[i][ageIndex]) / fadeThreshold) << 24)+ (particles[i][colorIndex] & 0xffffff));	
			}
		}
		if (count == particles.length) {
			particles= null;
		}

	}

public final void emit(int centerX, int centerY) {
	particles = null;
	paletteIndex = 2;
	particles = new int[5][fieldCount];
		int speedMin = damping * 3;
		int speedMax = damping * 4;
		int speedMin1 = damping * 3;
		int speedMax1 = damping * 4;


	for (int i = 0; i <5; i++) {
		particles[i][xIndex] = randomInRange(centerX-5, centerX+5);
		particles[i][yIndex] = randomInRange(centerY-5, centerY+5);
		// A particle on the centre would get no velocity on either axis, so it is moved one pixel
		// up and left.
		if(particles[i][xIndex] == centerX &&particles[i][yIndex] == centerY) {
			particles[i][xIndex] = centerX-1;
			particles[i][yIndex] = centerY-1;
		}
		particles[i][vxIndex] = (particles[i][xIndex] - centerX) * randomInRange(speedMin, speedMax) / 2;
		particles[i][vyIndex] = (particles[i][yIndex] - centerY) * randomInRange(speedMin1, speedMax1) / 2;
		// abs(d)/(-d) is the sign opposite the offset, which points the 500 to 550 acceleration
		// inward; a zero offset divides by 1 and yields 0.
		particles[i][axIndex] =Math.abs(particles[i][xIndex] - centerX)/(centerX-particles[i][xIndex]==0?1:centerX-particles[i][xIndex])* randomInRange(500, 550) ;
		particles[i][ayIndex] =Math.abs(particles[i][yIndex] - centerY)/(centerY-particles[i][yIndex]==0?1:centerY-particles[i][yIndex])* randomInRange(500, 550);
		particles[i][lifeIndex] = randomInRange(10, 20);
		particles[i][ageIndex] = 0;
		particles[i][colorIndex] = palette[paletteIndex] + (randomInRange(minAlpha, maxAlpha)<<24);
		particles[i][flagIndex] = 0;
		particles[i][scaleIndex] = randomInRange(1, 3);
		particles[i][seedIndex] = randomInRange(0, 2);
	}
	skipNextUpdate = true;
}
public final void draw(javax.microedition.lcdui.Graphics g) {
	if (particles == null)
		return;
	for (int i = 0; i < particles.length; i++) {
		if (particles[i] == null)
			continue;
		int[] data = new int[3];
		// Subtraction binds before &, so the shifted alpha is masked with 215. Each arm is
		// data[0]/fadeSteps+1 rows by data[1]/fadeSteps+2 columns: data[0] 200 gives data[1] 140,
		// data[2] 100 and a 6 by 5 image.
		data[0] = (0xff000000 & particles[i][colorIndex]) >> 24 & 0x0ff- fadeSteps;
		data[1] = data[0] *drawScalePercent/ 100;
		data[2] = data[1] -fadeSteps;
		int[] rgb = new int[(data[1]/fadeSteps+2)*(data[0]/fadeSteps+1)];
		int[] rgb1 = new int[rgb.length];
		int p;
			// The last column brightens downward, toward the particle: with 200 its rows hold
			// alpha 0, 40, ..., 200. The next column and the bottom row repeat this with data[1]
			// and data[2].
			for (int k = data[0]/fadeSteps ; k >= 0 ; k--) {
				p = k*(data[1]/fadeSteps+2)+(data[1]/fadeSteps+2)-1;
				rgb[p] = (particles[i][colorIndex] & 0xffffff) +(((data[0] - (data[0]/fadeSteps -k) * fadeSteps)) << 24);

			}
			for (int k = data[1]/fadeSteps,j = data[0]/fadeSteps; k >= 0&&j>=0 ; k--,j--) {
				p = j*(data[1]/fadeSteps+2)+(data[1]/fadeSteps+2)-1-1;
				rgb[p] = (particles[i][colorIndex] & 0xffffff) +(((data[1] - (data[1]/fadeSteps -k) * fadeSteps)) << 24);

			}
			for (int k = data[1]/fadeSteps,j =(data[1]/fadeSteps+2)-3; k >= 0&&j>=0 ; k--,j--) {
				p = (data[0]/fadeSteps)*(data[1]/fadeSteps+2)+j;
				rgb[p] = (particles[i][colorIndex] & 0xffffff) +(((data[2] - (data[1]/fadeSteps -k) * fadeSteps)) << 24);
			}
		// Shift binds before &, so this pixel is white and carries the particle's alpha.
		g.drawRGB(new int[]{ particles[i][colorIndex]&255<<24 | 0xffffff}, 1,
				particles[i][xIndex], particles[i][yIndex], 1, 1);
		
		// The arm sits above the particle with its last column on the particle's x. The
		// transformed copies go to the right of, below and to the left of it, two of them with
		// width and height swapped.
		g.drawRGB(rgb, (data[1]/fadeSteps+2), particles[i][xIndex] -((data[1]/fadeSteps+2)-1) , particles[i][yIndex]
				- (data[0]/fadeSteps+1) , data[1]/fadeSteps+2, data[0]/fadeSteps+1);
		g.drawRGB(MatrixOrientation.rotateMatrix(rgb, rgb1, (data[1]/fadeSteps+2), (data[0]/fadeSteps+1), (byte) 5), (data[0]/fadeSteps+1),  particles[i][xIndex] + 1,
				particles[i][yIndex] -((data[1]/fadeSteps+2)-1) , (data[0]/fadeSteps+1), data[1]/fadeSteps+2);
		g.drawRGB(MatrixOrientation.rotateMatrix(rgb, rgb1, (data[1]/fadeSteps+2), (data[0]/fadeSteps+1), (byte) 3),
				(data[1]/fadeSteps+2),particles[i][xIndex]  , particles[i][yIndex] + 1,
				(data[1]/fadeSteps+2), (data[0]/fadeSteps+1));
		g.drawRGB(MatrixOrientation.rotateMatrix(rgb, rgb1, (data[1]/fadeSteps+2), (data[0]/fadeSteps+1), (byte) 6), (data[0]/fadeSteps+1), particles[i][xIndex] -(data[0]/fadeSteps+1),
				particles[i][yIndex], (data[0]/fadeSteps+1), data[1]/fadeSteps+2);

	}

}}
