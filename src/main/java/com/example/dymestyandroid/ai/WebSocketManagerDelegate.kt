/*
 * Declares the callbacks a WebSocketManager delegate receives for connection state, audio,
 * transcripts, interruptions, tool results and conversation lifecycle events. The open, close and
 * failure extensions call didConnect, or didReceiveError followed by didDisconnect.
 */
package com.example.dymestyandroid.ai

interface WebSocketManagerDelegate {
    fun didConnect()
    fun didDisconnect()
    fun didReceiveAudioComplete()
    fun didReceiveError(error: String)
    /**
     * Audio arrives Base64-encoded, and eventId may be null.
     */
    fun didReceiveAudio(base64Audio: String, eventId: Int?)
    /**
     * 接收到用户转录文本
     */
    fun didReceiveUserTranscript(text: String)
    /**
     * 接收到Agent回复文本
     */
    fun didReceiveAgentResponse(text: String)

    /**
     * 接收到打断信号。
     */
    fun didReceiveInterruption(eventId: Int?)

    fun didReceiveAgentToolResponse(toolName: String, toolResponse: Map<String, Any?>?)

    /**
     * 会话初始化完成
     */
    fun didInitializeConversation(conversationId: String, audioFormat: String?)

    /**
     * 会话已连通
     */
    fun didConversationConnected(conversationId: String, resumeToken: String?)

    /**
     * 会话恢复成功
     */
    fun didConversationResumed(conversationId: String, audioFormat: String?)

    /**
     * 会话恢复失败
     */
    fun didConversationResumeFailed(code: String?, message: String)

    /**
     * 服务端通知会话结束
     */
    fun didReceiveServerConversationEnd(remote: Boolean, reason: String?, code: Int, message: String)
}
