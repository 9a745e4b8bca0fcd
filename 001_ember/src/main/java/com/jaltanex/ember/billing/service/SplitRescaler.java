package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.BillSplit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Rescales a set of partial-bill amounts proportionally so they sum to a new
 * target, distributing the rounding remainder so the total is exact.
 */
final class SplitRescaler {

    private static final BigDecimal CENT = new BigDecimal("0.01");

    private SplitRescaler() {
    }

    /**
     * Sets each split's amount so the amounts sum exactly to newTotal rounded to cents; an empty
     * list is left alone.
     */
    static void rescale(List<BillSplit> splits, BigDecimal newTotal) {
        int n = splits.size();
        if (n == 0) {
            return;
        }
        BigDecimal target = newTotal.setScale(2, RoundingMode.HALF_UP);
        BigDecimal oldTotal = splits.stream()
                .map(BillSplit::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // All-equal weights when the old splits sum to zero, so the target still
        // distributes evenly across the N splits.
        boolean equalWeights = oldTotal.signum() == 0;
        BigDecimal weightSum = equalWeights ? BigDecimal.valueOf(n) : oldTotal;

        BigDecimal[] exact = new BigDecimal[n];
        BigDecimal[] floored = new BigDecimal[n];
        BigDecimal flooredSum = BigDecimal.ZERO;
        for (int i = 0; i < n; i++) {
            BigDecimal weight = equalWeights ? BigDecimal.ONE : splits.get(i).getAmount();
            // Ten decimal places keep the fractional remainders precise enough to rank; e.g.
            // target 10.00 over weights 1,1,1 gives 3.3333333333 each.
            exact[i] = target.multiply(weight).divide(weightSum, 10, RoundingMode.HALF_UP);
            floored[i] = exact[i].setScale(2, RoundingMode.FLOOR);
            flooredSum = flooredSum.add(floored[i]);
        }
        // Flooring only lowers amounts, so this is the number of cents still owed; with 3.33 three
        // times it is 1 cent.
        int missingCents = target.subtract(flooredSum).movePointRight(2).intValueExact();
        // Hand the leftover cents out, largest fractional remainder first, cycling
        // if the gap ever exceeds one cent per split.
        List<Integer> byRemainder = IntStream.range(0, n).boxed()
                .sorted((a, b) -> exact[b].subtract(floored[b]).compareTo(exact[a].subtract(floored[a])))
                .toList();
        // Each cent goes to the split with the largest remainder still waiting, so 10.00 over
        // three equal splits becomes 3.34, 3.33, 3.33.
        for (int k = 0; k < missingCents; k++) {
            int i = byRemainder.get(k % n);
            floored[i] = floored[i].add(CENT);
        }
        for (int i = 0; i < n; i++) {
            // Amounts are written back only after every cent is placed, so the list never holds a
            // partial result.
            splits.get(i).setAmount(floored[i]);
        }
    }
}
