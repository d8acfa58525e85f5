package com.BrineRen;

/**
 * What a BoardView may hold inside its frame.
 */
public interface BoardContent {
}
