/*
 * Holds the fixed list of accepted notes and coins, indexed by id, and checks a cash count against
 * a declared total. validate walks each counted line and looks up its denomination. It multiplies
 * face value by quantity, converts US dollar lines with the exchange rate, and compares the
 * running sum with the total.
 */
package com.jaltanex.ember.cashregister.service;

import com.jaltanex.ember.cashregister.model.Denomination;
import com.jaltanex.ember.cashregister.model.DenominationCount;
import com.jaltanex.ember.cashregister.model.DenominationCurrency;
import com.jaltanex.ember.cashregister.model.DenominationKind;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The notes and coins a cash count may list (córdobas, and US dollars converted at the shift's
 * exchange rate), and the check that a count adds up to its declared total.
 */
public final class DenominationBreakdowns {

    /**
     * Ids must be unique: córdoba 10 exists both as a bill and as a coin, so the two carry
     * different ids.
     */
    public static final List<Denomination> CATALOG = List.of(
            new Denomination("NIO_B_1000", new BigDecimal("1000"), DenominationKind.BILL),
            new Denomination("NIO_B_500", new BigDecimal("500"), DenominationKind.BILL),
            new Denomination("NIO_B_200", new BigDecimal("200"), DenominationKind.BILL),
            new Denomination("NIO_B_100", new BigDecimal("100"), DenominationKind.BILL),
            new Denomination("NIO_B_50", new BigDecimal("50"), DenominationKind.BILL),
            new Denomination("NIO_B_20", new BigDecimal("20"), DenominationKind.BILL),
            new Denomination("NIO_B_10", new BigDecimal("10"), DenominationKind.BILL),
            new Denomination("NIO_C_10", new BigDecimal("10"), DenominationKind.COIN),
            new Denomination("NIO_C_5", new BigDecimal("5"), DenominationKind.COIN),
            new Denomination("NIO_C_1", new BigDecimal("1"), DenominationKind.COIN),
            new Denomination("NIO_C_0.50", new BigDecimal("0.50"), DenominationKind.COIN),
            new Denomination("NIO_C_0.25", new BigDecimal("0.25"), DenominationKind.COIN),
            new Denomination("NIO_C_0.10", new BigDecimal("0.10"), DenominationKind.COIN),
            new Denomination("USD_B_100", new BigDecimal("100"), DenominationKind.BILL, DenominationCurrency.USD),
            new Denomination("USD_B_50", new BigDecimal("50"), DenominationKind.BILL, DenominationCurrency.USD),
            new Denomination("USD_B_20", new BigDecimal("20"), DenominationKind.BILL, DenominationCurrency.USD),
            new Denomination("USD_B_10", new BigDecimal("10"), DenominationKind.BILL, DenominationCurrency.USD),
            new Denomination("USD_B_5", new BigDecimal("5"), DenominationKind.BILL, DenominationCurrency.USD),
            new Denomination("USD_B_1", new BigDecimal("1"), DenominationKind.BILL, DenominationCurrency.USD));

    /**
     * Built once when the class loads; a duplicate id in CATALOG would make toMap throw and the
     * class fail to initialize.
     */
    private static final Map<String, Denomination> BY_ID =
            CATALOG.stream().collect(Collectors.toMap(Denomination::id, Function.identity()));

    private DenominationBreakdowns() {
    }

    /**
     * A breakdown is optional: null or empty passes. Otherwise every id must be known and the
     * counted value, in córdobas, must equal {@code total}.
     *
     * @throws IllegalArgumentException on an unknown denomination, USD without an exchange rate,
     *     or a sum that differs from {@code total}
     */
    public static void validate(List<DenominationCount> breakdown, BigDecimal total,
                                BigDecimal exchangeRate, String label) {
        // An absent count passes whatever the total is, so a total is only checked when a
        // breakdown comes with it.
        if (breakdown == null || breakdown.isEmpty()) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DenominationCount count : breakdown) {
            // Lookup is by exact id string; one id outside CATALOG fails the whole count.
            Denomination d = BY_ID.get(count.denominationId());
            if (d == null) {
                throw new IllegalArgumentException(label + ": unknown denomination " + count.denominationId());
            }
            // Face value times quantity, for example NIO_B_100 counted 3 gives 300.
            BigDecimal value = d.value().multiply(BigDecimal.valueOf(count.quantity()));
            if (d.currency() == DenominationCurrency.USD) {
                // The rate is required only when a dollar line appears, so an all-córdoba count
                // passes with a null rate.
                if (exchangeRate == null || exchangeRate.signum() <= 0) {
                    throw new IllegalArgumentException(label + ": US dollars need the shift's exchange rate");
                }
                // Converts to córdobas: two USD_B_20 notes at a rate of 36.50 give 40 × 36.50 =
                // 1460.
                value = value.multiply(exchangeRate);
            }
            sum = sum.add(value);
        }
        // compareTo ignores scale, so 1460.0000 matches a total of 1460.00; there is no rounding,
        // so 1460.125 against 1460.13 still fails.
        if (sum.compareTo(total) != 0) {
            throw new IllegalArgumentException(label + ": the breakdown adds up to " + sum
                    + ", not " + total);
        }
    }
}
