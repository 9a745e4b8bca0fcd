package com.jaltanex.ember.session.dto;

import java.util.List;

/** One counter cart line: a menu item, its chosen options and how many units. */
public record CounterLine(Long menuItemId, List<Long> selectedOptionIds, int quantity) {}
