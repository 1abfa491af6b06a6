/*
 * Carries one dialog screen's content (definition and screen ids, NPC entity id and name, body
 * text and the answer choices) across the channel and hands the decoded object to
 * ClientDialogHandler.open on the client. The three constructors all lead into the full one, which
 * replaces a null screenId; encode and decode move the same fields in the same order.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientDialogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. Tells a connected client to open the NPC dialog panel.
 */
public class OpenDialogPacket {

    public final String definitionId;
    /** Screen id shown; never null (empty when none). */
    public final String screenId;
    /** Entity id of the NPC, or -1 when none is given. */
    public final int npcEntityId;
    public final String npcName;
    public final String body;
    public final List<String> answerTexts;
    /** Reply indices parallel to {@code answerTexts}. */
    public final List<Integer> answerIndices;

    public final boolean firstView;

    /**
     * False unless the nine-argument constructor sets it; like firstView it travels as a single
     * boolean.
     */
    public final boolean instant;

    /**
     * Short form: no screen id (empty string), no NPC entity (-1) and instant false.
     */
    public OpenDialogPacket(String definitionId, String npcName, String body,
                            List<String> answerTexts, List<Integer> answerIndices, boolean firstView) {
        this(definitionId, "", -1, npcName, body, answerTexts, answerIndices, firstView, false);
    }

    public OpenDialogPacket(String definitionId, String screenId, int npcEntityId, String npcName,
                            String body, List<String> answerTexts, List<Integer> answerIndices,
                            boolean firstView) {
        this(definitionId, screenId, npcEntityId, npcName, body, answerTexts, answerIndices, firstView, false);
    }

    public OpenDialogPacket(String definitionId, String screenId, int npcEntityId, String npcName,
                            String body, List<String> answerTexts, List<Integer> answerIndices,
                            boolean firstView, boolean instant) {
        this.definitionId = definitionId;
        // A null screenId becomes the empty string, so encode never has to write null.
        this.screenId = screenId == null ? "" : screenId;
        this.npcEntityId = npcEntityId;
        this.instant = instant;
        this.npcName = npcName;
        this.body = body;
        this.answerTexts = answerTexts;
        this.answerIndices = answerIndices;
        this.firstView = firstView;
    }

    public static void encode(OpenDialogPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.screenId);
        buf.m_130130_(pkt.npcEntityId);
        buf.m_130070_(pkt.npcName);
        buf.m_130070_(pkt.body);
        buf.writeBoolean(pkt.firstView);
        buf.writeBoolean(pkt.instant);
        // Answers go out as a count followed by text and index pairs, driven by the size of
        // answerTexts, so answerIndices needs at least as many entries. For example, texts [Yes,
        // No] with indices [0, 2] write 2, Yes, 0, No, 2.
        buf.m_130130_(pkt.answerTexts.size());
        for (int i = 0; i < pkt.answerTexts.size(); i++) {
            buf.m_130070_(pkt.answerTexts.get(i));
            buf.m_130130_(pkt.answerIndices.get(i));
        }
    }

    public static OpenDialogPacket decode(FriendlyByteBuf buf) {
        String defId = buf.m_130277_();
        String screenId = buf.m_130277_();
        int npcEntityId = buf.m_130242_();
        String name = buf.m_130277_();
        String body = buf.m_130277_();
        boolean firstView = buf.readBoolean();
        boolean instant = buf.readBoolean();
        int n = buf.m_130242_();
        List<String> texts = new ArrayList<>(n);
        List<Integer> indices = new ArrayList<>(n);
        // Rebuilds the two parallel lists from the interleaved pairs, so they always come out the
        // same length.
        for (int i = 0; i < n; i++) {
            texts.add(buf.m_130277_());
            indices.add(buf.m_130242_());
        }
        return new OpenDialogPacket(defId, screenId, npcEntityId, name, body, texts, indices, firstView, instant);
    }

    /**
     * Queued onto the main thread and run only on the client via DistExecutor; setPacketHandled
     * marks the message consumed on either side.
     */
    public static void handle(OpenDialogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientDialogHandler.open(pkt)
        ));
        ctx.get().setPacketHandled(true);
    }
}
