package com.quadavik.legendarynpc.client.screen;

/**
 * Pairs a dialog edge with an answer number. Record equality compares both.
 */
record NpcEditorScreen$1StubRef(DialogGraphModel.DialogEdge edge, int answerNum) {}
