import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Camera, Runnable, Updatable, GameConstants {
    public static int frameCount;
    private static boolean enabled;
    private static int[] indexTable;
    private static DirectGraphics directGraphics = null;
    private static boolean lowMemory;
    static int effectFlags;
    static boolean pixelsChanged;
    static int scaledWidth;
    static int scaledHeight;

    // Applies the effects selected in effectFlags. Returns the pixels to draw, or null when the
    // result was already drawn or no effect applies.
    static final int[] applyEffects(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean flag, boolean preserveAlpha) {
        pixelsChanged = flag;
        scaledWidth = width;
        scaledHeight = height;
        // Bits 128, 256, 1024 and 2048 (3456 in total) name the effects that work on the
        // already-transformed image. For these, rotation and flipping are baked into the pixels
        // first, and width and height are swapped when transform bit 4 (a 90-degree turn) is set.
        // The blend filters (bits 32 and 64) handle the transform on their own inside
        // drawFiltered.
        if ((effectFlags & 3456) != 0) {
            if ((transform & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scaledWidth = width;
                scaledHeight = height;
            }
            pixels = Font2.transformPixels(pixels, width, height, transform);
        }
        int[] tempBuffer = Font2.getWorkBuffer(pixels, width, height);
        int[] out;
        if ((effectFlags & 2048) != 0) {
            // Scaled drawing, flushed to the screen in horizontal strips
            boolean alpha = resolveTriState(preserveAlpha, ((int[]) null)[0]);
            int scale = ((int[]) null)[1];
            if (scale == 100 && ((int[]) null)[2] == -1) {
                return pixels;
            }
            int alphaScale = ((int[]) null)[2];
            boolean flipped = flag;
            boolean alphaPreserved = alpha;
            int startX = x;
            int startY = y;
            int[] src = tempBuffer;
            int[] dest = pixels;
            int w = width;
            int h = height;
            Graphics gfx = graphics;
            int totalPixels = dest.length;
            int destIndex = 0;
            // The +1 keeps the output at least one pixel in each direction. At scale 50, a 10x7
            // source gives an output of 6x4 pixels.
            int dstW = w * scale / 100 + 1;
            int dstH = h * scale / 100 + 1;
            // Strip height is the number of whole output rows that fit in the work buffer. The
            // buffer must hold at least one output row (src.length >= dstW); otherwise chunkHeight
            // is 0 and the --itemsPerCall counter never reaches zero.
            int itemsPerCall = src.length / dstW;
            int chunkHeight = itemsPerCall;
            int currentY = startY;
            if (alphaScale < 0) {
                for (int row = 0; row < dstH; row++) {
                    // Nearest-neighbour sampling. Output row r reads source row r*h/dstH, and
                    // output column c reads source column c*w/dstW. Indices past the end of the
                    // source become transparent black.
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            src[destIndex++] = dest[srcPixelIdx];
                        } else {
                            src[destIndex++] = 0;
                        }
                    }
                    // When a strip fills, it is flushed and destIndex is reset, so the buffer is
                    // reused for the next band of rows.
                    if (--itemsPerCall == 0) {
                        drawPixels3(gfx, src, 0, dstW, startX, currentY, dstW, chunkHeight, flipped);
                        currentY += chunkHeight;
                        itemsPerCall = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else if (!alphaPreserved && !flipped) {
                flipped = true;
                int alphaBits = alphaScale << 24;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            src[destIndex++] = alphaBits | dest[srcPixelIdx] & 16777215;
                        } else {
                            src[destIndex++] = 0;
                        }
                    }
                    if (--itemsPerCall == 0) {
                        drawPixels3(gfx, src, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        itemsPerCall = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else if (!alphaPreserved && flipped) {
                flipped = true;
                int alphaBits = alphaScale << 24;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            int pixel;
                            // 0xFF00FF (magenta) acts as the colour key. Those pixels become fully
                            // transparent instead of taking the fixed alpha.
                            if ((pixel = dest[srcPixelIdx] & 16777215) != 16711935) {
                                src[destIndex++] = alphaBits | pixel;
                            } else {
                                src[destIndex++] = 0;
                            }
                        } else {
                            src[destIndex++] = 0;
                        }
                    }
                    if (--itemsPerCall == 0) {
                        drawPixels3(gfx, src, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        itemsPerCall = chunkHeight;
                        destIndex = 0;
                    }
                }
            } else {
                flipped = true;
                for (int row = 0; row < dstH; row++) {
                    int srcRow = row * h / dstH * w;
                    for (int col = 0; col < dstW; col++) {
                        int srcPixelIdx = srcRow + col * w / dstW;
                        if (srcPixelIdx < totalPixels) {
                            // Keeps each pixel's own alpha, scaled by alphaScale/256. With alpha
                            // 200 and scale 128, the result is 100.
                            int pixelAlpha = (dest[srcPixelIdx] >>> 24) * alphaScale >> 8 & 255;
                            src[destIndex++] = pixelAlpha << 24 | dest[srcPixelIdx] & 16777215;
                        } else {
                            src[destIndex++] = 0;
                        }
                    }
                    if (--itemsPerCall == 0) {
                        drawPixels3(gfx, src, 0, dstW, startX, currentY, dstW, chunkHeight, true);
                        currentY += chunkHeight;
                        itemsPerCall = chunkHeight;
                        destIndex = 0;
                    }
                }
            }
            // Flushes the last partial strip. Its height is the number of rows written since the
            // last flush.
            if (itemsPerCall != chunkHeight) {
                drawPixels3(gfx, src, 0, dstW, startX, currentY, dstW, chunkHeight - itemsPerCall, flipped);
            }
            out = null;
        } else if ((effectFlags & 1024) != 0) {
            boolean alpha = resolveTriState(preserveAlpha, ((int[]) null)[0]);
            int alphaPercent = ((int[]) null)[1];
            boolean flipped = flag;
            boolean alphaPreserved = alpha;
            int alphaScalePercent = alphaPercent;
            int totalPixels = width * height;
            out = tempBuffer;
            int[] dest = pixels;
            int a;
            // The alpha parameter is clamped to 0..255 before it is used either as a multiplier or
            // as a fixed alpha byte.
            if ((a = alphaScalePercent) < 0) {
                a = 0;
            } else if (a > 255) {
                a = 255;
            }
            a &= 255;
            if (alphaPreserved) {
                while (totalPixels > 0) {
                    int pixelAlpha = (pixels[--totalPixels] >>> 24) * a >> 8 & 255;
                    out[totalPixels] = pixels[totalPixels] & 16777215 | pixelAlpha << 24;
                }
            } else if (flipped) {
                int alphaBits = a << 24;
                while (totalPixels > 0) {
                    if ((dest[--totalPixels] & 16777215) != 16711935) {
                        out[totalPixels] = alphaBits | dest[totalPixels] & 16777215;
                    } else {
                        out[totalPixels] = 0;
                    }
                }
            } else {
                int alpha4 = a << 24;
                while (totalPixels > 0) {
                    out[--totalPixels] = alpha4 | pixels[totalPixels] & 16777215;
                }
            }
            pixelsChanged = true;
        } else if ((effectFlags & 128) != 0) {
            // Grey scale from the red channel
            boolean alpha = resolveTriState(preserveAlpha, ((int[]) null)[0]);
            int blend = ((int[]) null)[2];
            int alphaAdjust = ((int[]) null)[1];
            boolean flipped = flag;
            boolean outAlphaPreserved = alpha;
            int alphaPercent = alphaAdjust;
            int blendFactor = blend;
            int totalPixels = width * height;
            out = tempBuffer;
            if (alphaPercent < 0) {
                int remaining = totalPixels;
                if (blendFactor <= 0) {
                    while (remaining != 0) {
                        int pixel;
                        int intensity = (pixel = pixels[--remaining]) >> 16 & 255;
                        // Copies the red byte into green and blue, keeping the original alpha and
                        // red. The result is a grey level equal to red.
                        out[remaining] = pixel & -65536 | intensity << 8 | intensity;
                    }
                } else if (blendFactor < 255) {
                    while (remaining != 0) {
                        int pixel;
                        int intensity = (pixel = pixels[--remaining]) >> 16 & 255;
                        out[remaining] = pixel & -65536;
                        int green = pixel >> 8 & 255;
                        // Partial blend: each of green and blue moves from the red level back
                        // toward its own value by blendFactor/256. A factor of 255 or more returns
                        // the source pixels unchanged.
                        out[remaining] = (intensity + (((green & 255) - intensity) * blendFactor >> 8) & 255) << 8 | out[remaining];
                        int blue = pixel & 255;
                        out[remaining] = (intensity + (((blue & 255) - intensity) * blendFactor >> 8) & 255) | out[remaining];
                    }
                } else {
                    out = pixels;
                }
            } else {
                pixelsChanged = true;
                if (outAlphaPreserved) {
                    while (totalPixels != 0) {
                        int intensity = pixels[--totalPixels] >> 16 & 255;
                        int intensity2 = intensity << 8 | intensity;
                        int pixelAlpha = (pixels[totalPixels] >>> 24) * alphaPercent >> 8 & 255;
                        out[totalPixels] = pixelAlpha << 24 | intensity << 16 | intensity2;
                    }
                } else if (flipped) {
                    int alphaPart = alphaPercent << 24;
                    while (totalPixels != 0) {
                        int pixel;
                        // This test masks with 0xFF00FF, so only red and blue are compared against
                        // magenta and green is ignored. The other key checks mask with 0xFFFFFF.
                        if (((pixel = pixels[--totalPixels]) & 16711935) != 16711935) {
                            int intensity = pixel >> 16 & 255;
                            out[totalPixels] = alphaPart | intensity << 16 | intensity << 8 | intensity;
                        } else {
                            out[totalPixels] = 0;
                        }
                    }
                } else {
                    int alpha5 = alphaPercent << 24;
                    while (totalPixels != 0) {
                        int intensity = pixels[--totalPixels] >> 16 & 255;
                        out[totalPixels] = alpha5 | intensity << 16 | intensity << 8 | intensity;
                    }
                }
            }
        } else if ((effectFlags & 256) != 0) {
            boolean alpha = resolveTriState(preserveAlpha, ((int[]) null)[0]);
            int dstWidth = width;
            int dstHeight = height;
            int srcX = x;
            int srcY = y;
            int[] src = tempBuffer;
            int[] dest = pixels;
            Graphics gfx = graphics;
            int glowPosition = ((int[]) null)[1];
            int glowWidth = ((int[]) null)[2];
            int colorOffset = ((int[]) null)[3] & 16777215;
            int currentOffset = ((int[]) null)[5];
            // maxIntensity is 2^shift - 1. A shift of 8 gives 255.
            int maxIntensity = (1 << currentOffset) - 1;
            int pixelIndex = 0;
            boolean vertical = ((int[]) null)[4] != 0;
            if (vertical) {
                glowPosition = glowPosition - srcX - (glowWidth >> 1);
            }
            // The unmodified image is drawn first. The glow band computed below is then returned
            // for drawing over it.
            drawPixels3(gfx, dest, 0, dstWidth, srcX, srcY, dstWidth, dstHeight, true);
            if (!alpha) {
                for (int row = 0; row < dstHeight; row++) {
                    for (int col = 0; col < dstWidth; col++) {
                        int intensity = 0;
                        if (col > glowPosition && col < glowPosition + glowWidth) {
                            if ((pixels[pixelIndex] & -16777216) != 0) {
                                // Intensity falls off linearly with distance from the band centre
                                // and is non-zero only where the source pixel has some alpha. With
                                // shift 8 and width 20, a pixel 5 from the centre gets 255 -
                                // (5*256 - 1)/10 = 128. This branch subtracts 1 before dividing
                                // and the other branch does not.
                                intensity = maxIntensity - (((col - (glowPosition + (glowWidth >> 1)) < 0 ? -(col - (glowPosition + (glowWidth >> 1))) : col - (glowPosition + (glowWidth >> 1))) << currentOffset) - 1) / (glowWidth >> 1);
                            }
                        }
                        src[pixelIndex] = (intensity & 255) << 24 | colorOffset;
                        pixelIndex++;
                    }
                }
            } else {
                for (int row = 0; row < dstHeight; row++) {
                    for (int col = 0; col < dstWidth; col++) {
                        int intensity = 0;
                        if (col > glowPosition && col < glowPosition + glowWidth) {
                            if ((pixels[pixelIndex] & -16777216) != 0) {
                                intensity = maxIntensity - ((col - (glowPosition + (glowWidth >> 1)) < 0 ? -(col - (glowPosition + (glowWidth >> 1))) : col - (glowPosition + (glowWidth >> 1))) << currentOffset) / (glowWidth >> 1);
                            }
                        }
                        src[pixelIndex] = ((pixels[pixelIndex] >>> 24) * intensity >> 8 & 255) << 24 | colorOffset;
                        pixelIndex++;
                    }
                }
            }
            out = tempBuffer;
            pixelsChanged = true;
        } else if ((effectFlags & 32) != 0) {
            out = drawFiltered(graphics, pixels, tempBuffer, x, y, width, height, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        } else if ((effectFlags & 64) != 0) {
            out = drawFiltered(graphics, pixels, tempBuffer, x, y, width, height, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        } else {
            out = null;
        }

        return out;
    }

    // Reads the screen area under the image (clipped) and blends the image into it.
    static final int[] drawFiltered(Graphics graphics, int[] input, int[] output, int x, int y, int width, int height, int transform, boolean addFlipped, boolean multiplyFlipped, boolean preserveAlpha) {
        int xOff = 0;
        int yOff = 0;
        int adjW = width;
        int adjH = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        if ((transform & 4) != 0) {
            int temp = adjW;
            adjW = adjH;
            adjH = temp;
        }
        int actW = adjW;
        int actH = adjH;
        // The area is clipped to the graphics clip on every side. Left and top clipping record
        // offsets, so the pixels read back can be moved to their place inside the full adjW x adjH
        // frame.
        if (y + actH > clipY + clipH) {
            actH = clipY + clipH - y;
        }
        if (x + actW > clipX + clipW) {
            actW = clipX + clipW - x;
        }
        if (x < clipX) {
            xOff = clipX - x;
            actW = adjW - xOff;
            x = 0;
        }
        if (y < clipY) {
            yOff = clipY - y;
            actH = adjH - yOff;
            y = 0;
        }
        if (adjW > 0 && actW > 0) {
            if (adjH > 0 && actH > 0) {
                int h = actH;
                int w = actW;
                int startY = y;
                int startX = x;
                int stride = actW;
                int[] target = output;
                if (lowMemory) {
                    readScreenPixels(null, target, 0, stride, startX, startY, w, h);
                } else {
                    // The pixels are read in format 4444 through DirectGraphics. Low-memory mode
                    // uses readScreenPixels instead.
                    directGraphics.getPixels(target, 0, stride, startX, startY, w, h, 4444);
                }
                if (actW != adjW || actH != adjH) {
                    // The copy runs from the bottom row up so that shifting rows into the wider
                    // layout never overwrites rows not yet moved. When source and destination
                    // overlap, arraycopy behaves as if it copied through a temporary buffer.
                    for (int i = actH - 1; i >= 0; i--) {
                        System.arraycopy(output, i * actW, output, xOff + (i + yOff) * adjW, actW);
                    }
                }
                if ((transform & 4) != 0) {
                    int start = 0;
                    int end = adjH;
                    int step = 1;
                    if ((transform & 1) != 0) {
                        start = adjH - 1;
                        end = -1;
                        step = -1;
                    }

                    int limit = adjW - 1;
                    int xStep = -adjH;
                    // With a 90-degree turn, input is walked column by column. xStart and xStep
                    // choose the direction from transform bit 2, and the row direction comes from
                    // bit 1.
                    int xStart = (adjW - 1) * adjH;
                    if ((transform & 2) != 0) {
                        xStep = adjH;
                        xStart = 0;
                    }

                    int outStep = step;
                    int outOffset = start;
                    if (addFlipped) {
                        blendAdd(input, outOffset, xStart, outStep, output, start, step, end, limit, xStep);
                    }

                    if (multiplyFlipped) {
                        blendMultiply(input, outOffset, xStart, outStep, output, start, step, end, limit, xStep);
                    }
                } else {
                    int start = 0;
                    int end = adjH;
                    int step = 1;
                    if ((transform & 2) != 0) {
                        start = adjH - 1;
                        end = -1;
                        step = -1;
                    }

                    int limit = adjW - 1;
                    int xStep = 1;
                    int xStart = 0;
                    if ((transform & 1) != 0) {
                        xStep = -1;
                        xStart = adjW - 1;
                    }

                    // Without rotation the row stride is the original width. The row order is
                    // reversed when bit 2 is set, and the column order when bit 1 is set.
                    int outStep = step * width;
                    int outOffset = start * width;
                    if (addFlipped) {
                        blendAdd(input, outOffset, xStart, outStep, output, start, step, end, limit, xStep);
                    }

                    if (multiplyFlipped) {
                        blendMultiply(input, outOffset, xStart, outStep, output, start, step, end, limit, xStep);
                    }
                }

                scaledWidth = adjW;
                scaledHeight = adjH;
                // The returned buffer already holds the blended result at adjW x adjH, so
                // pixelsChanged is cleared.
                pixelsChanged = false;
                return output;
            } else {
                // Nothing is left visible after clipping, so the input is returned unchanged.
                return input;
            }
        } else {
            return input;
        }
    }

    // Draws an anti-aliased line whose alpha goes from leftAlpha to rightAlpha.
    private static void drawGradientLine(Graphics gfx, int leftX, int leftY, int rightX, int rightY, int baseColor, int leftAlpha, int rightAlpha) {
        int dy;
        // The major axis is the one with the larger absolute delta. Stepping along it gives
        // exactly one two-pixel sample per step with no gaps. A tie (|dx| == |dy|) takes the
        // vertical branch.
        if ((rightX - leftX < 0 ? -(rightX - leftX) : rightX - leftX) > (rightY - leftY < 0 ? -(rightY - leftY) : rightY - leftY)) {
            // Endpoints and their alphas are swapped together so the loop always runs upward along
            // x. Swapping only the coordinates would reverse the gradient direction.
            if (rightX < leftX) {
                int tx = leftX;
                leftX = rightX;
                rightX = tx;
                int ty = leftY;
                leftY = rightY;
                rightY = ty;
                int ta = leftAlpha;
                leftAlpha = rightAlpha;
                rightAlpha = ta;
            }

            int dx = rightX - leftX;
            dy = rightY - leftY;
            int slope = 0;
            if (dx != 0) {
                // Slope in 16.16 fixed point. For dy=3 and dx=12, slope is 3*65536/12 = 16384, or
                // 0.25 of a pixel per column. The dx != 0 guard only matters when both deltas are
                // zero; then the loop body never runs.
                slope = (dy << 16) / dx;
            }

            int start = leftX;
            int slopeVal = slope;
            // The accumulator starts one slope step ahead, so the first column is sampled at leftY
            // plus slope, not at leftY. The last column drawn is rightX - 1, because the end is
            // exclusive.
            int accY = (leftY << 16) + 0;
            int accYNext = accY + slope;
            int end = rightX;
            int alphaDelta = 0;
            if (dx != 0) {
                // Alpha is interpolated in 16.16 as well. From 0 to 255 over 10 columns,
                // alphaDelta is 255*65536/10 = 1671168, or about 25.5 per column.
                alphaDelta = (rightAlpha - leftAlpha << 16) / dx;
            }

            int[] line = Font2.getLineBuffer((int[]) null);
            int alpha = leftAlpha << 16;
            for (int sx = start; sx < end; sx++) {
                int accYInt = accYNext >> 16;
                int accYFrac = accYNext & 65535;
                int a;
                // Fixed-point split: the 0..65535 fraction of the y accumulator weights the two
                // stacked pixels. (255 - frac>>8) goes to row accYInt and (frac>>8) to the row
                // below, so each column's coverage sums to about 255. The product with the 16.16
                // alpha lands the result in bits 24..31, and the mask keeps only that byte as the
                // alpha.
                line[0] = ((a = 65535 - accYFrac) >> 8) * alpha & -16777216 | baseColor;
                a = accYFrac >> 8;
                line[1] = a * alpha & -16777216 | baseColor;
                // Draws a 1-wide, 2-tall column of pixels at (sx, accYInt) and (sx, accYInt+1).
                drawPixelsTransformed(gfx, line, 0, 1, sx, accYInt, 1, 2, true, true, 0);
                accYNext += slopeVal;
                alpha += alphaDelta;
            }
        } else {
            if (rightY < leftY) {
                int tx = leftX;
                leftX = rightX;
                rightX = tx;
                int ty = leftY;
                leftY = rightY;
                rightY = ty;
                int ta = leftAlpha;
                leftAlpha = rightAlpha;
                rightAlpha = ta;
            }

            // Mirror of the branch above, with x and y exchanged. Each row draws a 2-wide, 1-tall
            // pair at accXInt and accXInt+1.
            int dx = rightX - leftX;
            dy = rightY - leftY;
            int slope = 0;
            if (dy != 0) {
                slope = (dx << 16) / dy;
            }

            int start = leftY;
            int slopeValX = slope;
            int accX = (leftX << 16) + 0;
            int accXNext = accX + slope;
            int end = rightY;
            int alphaDelta = 0;
            if (dy != 0) {
                alphaDelta = (rightAlpha - leftAlpha << 16) / dy;
            }

            int alpha = leftAlpha << 16;
            // This branch writes into Font2.pairBuffer directly, while the other branch fetches
            // its buffer through getLineBuffer. Both hold the two-pixel sample.
            int[] column = Font2.pairBuffer;
            for (int sy = start; sy < end; sy++) {
                int accXInt = accXNext >> 16;
                int accXFrac = accXNext & 65535;
                int a;
                column[0] = ((a = 65535 - accXFrac) >> 8) * alpha & -16777216 | baseColor;
                a = accXFrac >> 8;
                column[1] = a * alpha & -16777216 | baseColor;
                drawPixelsTransformed(gfx, column, 0, 2, accXInt, sy, 2, 1, true, true, 0);
                accXNext += slopeValX;
                alpha += alphaDelta;
            }
        }
    }
}
