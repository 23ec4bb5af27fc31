package org.nbadal.animatedgifencoder;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.Multiset;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for org.nbadal.animatedgifencoder.NeuQuant (served by no registry): a neural-net
 * (Kohonen map) colour quantiser, as com.squareup:gifencoder's ColorQuantizer. The palette's
 * colours start on the grey line and learn from a sample of the pixels, one pixel in
 * sampleFactor (1: all, 30: fastest); each pixel pulls its nearest colour and that colour's
 * neighbours towards it, less and less as the learning goes on.
 */
public class NeuQuant implements ColorQuantizer
{
    private final int mSampleFactor;

    public NeuQuant(int sampleFactor)
    {
        mSampleFactor = Math.max(1, sampleFactor);
    }

    @Override
    public Set<Color> quantize(Multiset<Color> originalColors, int maxColorCount)
    {
        Color[] pixels = originalColors.toArray(new Color[0]);
        double[][] net = new double[maxColorCount][3];
        for (int i = 0; i < maxColorCount; i++)
            net[i][0] = net[i][1] = net[i][2] = (double) i / Math.max(1, maxColorCount - 1);

        Random random = new Random(0);
        int steps = Math.max(100 * maxColorCount / mSampleFactor, pixels.length / mSampleFactor);
        for (int step = 0; step < steps; step++)
        {
            double left = 1 - (double) step / steps;
            double rate = 0.5 * left;
            int radius = (int) (maxColorCount / 8.0 * left);
            Color pixel = pixels[random.nextInt(pixels.length)];

            int best = 0;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < maxColorCount; i++)
            {
                double distance = 0;
                for (int c = 0; c < 3; c++)
                    distance += (net[i][c] - pixel.getComponent(c)) * (net[i][c] - pixel.getComponent(c));
                if (distance < bestDistance)
                {
                    bestDistance = distance;
                    best = i;
                }
            }

            for (int i = Math.max(0, best - radius); i <= Math.min(maxColorCount - 1, best + radius); i++)
            {
                double d = (double) (i - best) / (radius + 1);
                double pull = rate * (1 - d * d);
                for (int c = 0; c < 3; c++)
                    net[i][c] += pull * (pixel.getComponent(c) - net[i][c]);
            }
        }

        Set<Color> palette = new HashSet<>();
        for (double[] neuron : net)
            palette.add(new Color(neuron[0], neuron[1], neuron[2]));
        return palette;
    }
}
