/*
 * Callback contract for a PromptBox; promptId lets one handler tell several prompts apart.
 */
package com.velronia.ajaxfe.client;

/**
 * Receives the answer of a PromptBox, with the flag and id the caller gave the box.
 */
public interface PromptBoxHandler
{
	public void handlerAnswerAfterPrompt(String text, boolean flag, int promptId);
}
