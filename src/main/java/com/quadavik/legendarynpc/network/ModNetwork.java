/*
 * Builds the mod's single Forge SimpleChannel and binds each packet class to a numeric
 * discriminator. register() creates the channel named legendarynpc:main with the fixed protocol
 * string, then registers 58 message types in sequence, each with its own static encode, decode and
 * handle methods. The discriminators come from a counter, so the order of the registerMessage
 * calls is the wire format: both ends of a connection must run the same list in the same order.
 * Other code reaches the channel through the static CHANNEL field, which stays null until
 * register() has run.
 */
package com.quadavik.legendarynpc.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Version string this side reports and the only value it accepts from the peer, since both
     * acceptance checks are PROTOCOL::equals; a client or server carrying any other string here is
     * refused during the handshake. Changing it is what keeps peers with a different message list
     * or packet layout from connecting and misreading each other's bytes.
     */
    private static final String PROTOCOL = "2";
    /**
     * Public and mutable so senders can reach it. It is assigned only by register() and is null
     * before that, so any send through it made earlier throws a NullPointerException.
     */
    public static SimpleChannel CHANNEL;

    /**
     * Private so the class is used only through its static members.
     */
    private ModNetwork() {}

    /**
     * Has to run during mod setup, before any packet is sent or received through CHANNEL, on each
     * side that uses these packets.
     */
    public static void register() {
        // The arguments are the channel name, the supplier of the version this side announces, and
        // two predicates that test the version announced by the other side; all three are tied to
        // PROTOCOL.
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("legendarynpc", "main"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals
        );

        // Discriminator counter. Each registerMessage call uses the current value and
        // post-increments it, so the first class gets 0 and each later one the next integer.
        int id = 0;
        // OpenDialogPacket is registered first and takes id 0. Each registration pairs the class
        // with a static encoder that writes an instance to the buffer, a decoder that builds a new
        // instance from it, and a handler run on receipt; the decoder has to read fields in
        // exactly the order the encoder wrote them.
        CHANNEL.registerMessage(id++, OpenDialogPacket.class,
                OpenDialogPacket::encode, OpenDialogPacket::decode, OpenDialogPacket::handle);
        // No NetworkDirection is passed to any registration, so the channel accepts each message
        // in either direction; the handlers decide what happens, for example OpenBoardPacket and
        // OpenDialogPacket below do their work only on the client through DistExecutor.
        CHANNEL.registerMessage(id++, CloseDialogPacket.class,
                CloseDialogPacket::encode, CloseDialogPacket::decode, CloseDialogPacket::handle);
        CHANNEL.registerMessage(id++, PickAnswerPacket.class,
                PickAnswerPacket::encode, PickAnswerPacket::decode, PickAnswerPacket::handle);
        // Worked example: this is the fourth call, so ClientReloadPacket travels as id 3.
        // Inserting a new line above it would shift it and every later class up by one, while
        // appending new packets after the last line leaves all existing ids unchanged.
        CHANNEL.registerMessage(id++, ClientReloadPacket.class,
                ClientReloadPacket::encode, ClientReloadPacket::decode, ClientReloadPacket::handle);
        CHANNEL.registerMessage(id++, DenyDialogPacket.class,
                DenyDialogPacket::encode, DenyDialogPacket::decode, DenyDialogPacket::handle);
        CHANNEL.registerMessage(id++, OpenBoardPacket.class,
                OpenBoardPacket::encode, OpenBoardPacket::decode, OpenBoardPacket::handle);
        CHANNEL.registerMessage(id++, BuyTradePacket.class,
                BuyTradePacket::encode, BuyTradePacket::decode, BuyTradePacket::handle);
        CHANNEL.registerMessage(id++, DenyTradePacket.class,
                DenyTradePacket::encode, DenyTradePacket::decode, DenyTradePacket::handle);
        CHANNEL.registerMessage(id++, RotateNpcPacket.class,
                RotateNpcPacket::encode, RotateNpcPacket::decode, RotateNpcPacket::handle);
        // OffsetNpcPacket takes id 9; its handler reads the sending ServerPlayer, so its messages
        // are only acted on when they arrive at the server.
        CHANNEL.registerMessage(id++, OffsetNpcPacket.class,
                OffsetNpcPacket::encode, OffsetNpcPacket::decode, OffsetNpcPacket::handle);
        CHANNEL.registerMessage(id++, DeleteNpcPacket.class,
                DeleteNpcPacket::encode, DeleteNpcPacket::decode, DeleteNpcPacket::handle);
        CHANNEL.registerMessage(id++, OpenNpcFolderPacket.class,
                OpenNpcFolderPacket::encode, OpenNpcFolderPacket::decode, OpenNpcFolderPacket::handle);
        CHANNEL.registerMessage(id++, OpenNpcEditorPacket.class,
                OpenNpcEditorPacket::encode, OpenNpcEditorPacket::decode, OpenNpcEditorPacket::handle);
        CHANNEL.registerMessage(id++, SaveNpcEditsPacket.class,
                SaveNpcEditsPacket::encode, SaveNpcEditsPacket::decode, SaveNpcEditsPacket::handle);
        CHANNEL.registerMessage(id++, SetNpcDefinitionPacket.class,
                SetNpcDefinitionPacket::encode, SetNpcDefinitionPacket::decode, SetNpcDefinitionPacket::handle);
        CHANNEL.registerMessage(id++, RequestNpcJsonPacket.class,
                RequestNpcJsonPacket::encode, RequestNpcJsonPacket::decode, RequestNpcJsonPacket::handle);
        CHANNEL.registerMessage(id++, CreateNpcTemplatePacket.class,
                CreateNpcTemplatePacket::encode, CreateNpcTemplatePacket::decode, CreateNpcTemplatePacket::handle);
        CHANNEL.registerMessage(id++, RequestOpenEditorPacket.class,
                RequestOpenEditorPacket::encode, RequestOpenEditorPacket::decode, RequestOpenEditorPacket::handle);
        CHANNEL.registerMessage(id++, CreateDialogPacket.class,
                CreateDialogPacket::encode, CreateDialogPacket::decode, CreateDialogPacket::handle);
        CHANNEL.registerMessage(id++, EditDialogScreenPacket.class,
                EditDialogScreenPacket::encode, EditDialogScreenPacket::decode, EditDialogScreenPacket::handle);
        CHANNEL.registerMessage(id++, SetDialogNodePosPacket.class,
                SetDialogNodePosPacket::encode, SetDialogNodePosPacket::decode, SetDialogNodePosPacket::handle);
        CHANNEL.registerMessage(id++, ClearDialogEditorPosPacket.class,
                ClearDialogEditorPosPacket::encode, ClearDialogEditorPosPacket::decode, ClearDialogEditorPosPacket::handle);
        CHANNEL.registerMessage(id++, PlayUiSoundPacket.class,
                PlayUiSoundPacket::encode, PlayUiSoundPacket::decode, PlayUiSoundPacket::handle);
        CHANNEL.registerMessage(id++, QuestMarkerPacket.class,
                QuestMarkerPacket::encode, QuestMarkerPacket::decode, QuestMarkerPacket::handle);
        CHANNEL.registerMessage(id++, AddDialogScreenPacket.class,
                AddDialogScreenPacket::encode, AddDialogScreenPacket::decode, AddDialogScreenPacket::handle);
        CHANNEL.registerMessage(id++, RemoveDialogScreenPacket.class,
                RemoveDialogScreenPacket::encode, RemoveDialogScreenPacket::decode, RemoveDialogScreenPacket::handle);
        CHANNEL.registerMessage(id++, ToggleDialogEntryPacket.class,
                ToggleDialogEntryPacket::encode, ToggleDialogEntryPacket::decode, ToggleDialogEntryPacket::handle);
        CHANNEL.registerMessage(id++, ToggleDialogSilentPacket.class,
                ToggleDialogSilentPacket::encode, ToggleDialogSilentPacket::decode, ToggleDialogSilentPacket::handle);
        CHANNEL.registerMessage(id++, PasteDialogScreenPacket.class,
                PasteDialogScreenPacket::encode, PasteDialogScreenPacket::decode, PasteDialogScreenPacket::handle);
        CHANNEL.registerMessage(id++, OpenWipSignPacket.class,
                OpenWipSignPacket::encode, OpenWipSignPacket::decode, OpenWipSignPacket::handle);
        CHANNEL.registerMessage(id++, SaveWipSignPacket.class,
                SaveWipSignPacket::encode, SaveWipSignPacket::decode, SaveWipSignPacket::handle);
        CHANNEL.registerMessage(id++, SaveTriggerPacket.class,
                SaveTriggerPacket::encode, SaveTriggerPacket::decode, SaveTriggerPacket::handle);
        CHANNEL.registerMessage(id++, RequestBoardsPacket.class,
                RequestBoardsPacket::encode, RequestBoardsPacket::decode, RequestBoardsPacket::handle);
        CHANNEL.registerMessage(id++, BoardsDataPacket.class,
                BoardsDataPacket::encode, BoardsDataPacket::decode, BoardsDataPacket::handle);
        CHANNEL.registerMessage(id++, SaveBoardsPacket.class,
                SaveBoardsPacket::encode, SaveBoardsPacket::decode, SaveBoardsPacket::handle);
        CHANNEL.registerMessage(id++, ReorderStartEntriesPacket.class,
                ReorderStartEntriesPacket::encode, ReorderStartEntriesPacket::decode, ReorderStartEntriesPacket::handle);
        CHANNEL.registerMessage(id++, SetNpcEquipmentPacket.class,
                SetNpcEquipmentPacket::encode, SetNpcEquipmentPacket::decode, SetNpcEquipmentPacket::handle);
        CHANNEL.registerMessage(id++, RequestQuestLogPacket.class,
                RequestQuestLogPacket::encode, RequestQuestLogPacket::decode, RequestQuestLogPacket::handle);
        CHANNEL.registerMessage(id++, QuestLogDataPacket.class,
                QuestLogDataPacket::encode, QuestLogDataPacket::decode, QuestLogDataPacket::handle);
        CHANNEL.registerMessage(id++, QuestToastPacket.class,
                QuestToastPacket::encode, QuestToastPacket::decode, QuestToastPacket::handle);
        CHANNEL.registerMessage(id++, ClaimQuestRewardPacket.class,
                ClaimQuestRewardPacket::encode, ClaimQuestRewardPacket::decode, ClaimQuestRewardPacket::handle);
        CHANNEL.registerMessage(id++, QuestClaimDeniedPacket.class,
                QuestClaimDeniedPacket::encode, QuestClaimDeniedPacket::decode, QuestClaimDeniedPacket::handle);
        CHANNEL.registerMessage(id++, RenameDialogScreenPacket.class,
                RenameDialogScreenPacket::encode, RenameDialogScreenPacket::decode, RenameDialogScreenPacket::handle);
        CHANNEL.registerMessage(id++, SelectNpcPacket.class,
                SelectNpcPacket::encode, SelectNpcPacket::decode, SelectNpcPacket::handle);
        CHANNEL.registerMessage(id++, ReopenDialogPacket.class,
                ReopenDialogPacket::encode, ReopenDialogPacket::decode, ReopenDialogPacket::handle);
        CHANNEL.registerMessage(id++, SetObjectivePacket.class,
                SetObjectivePacket::encode, SetObjectivePacket::decode, SetObjectivePacket::handle);
        CHANNEL.registerMessage(id++, MarkQuestReadPacket.class,
                MarkQuestReadPacket::encode, MarkQuestReadPacket::decode, MarkQuestReadPacket::handle);
        CHANNEL.registerMessage(id++, FillDialogNodePosPacket.class,
                FillDialogNodePosPacket::encode, FillDialogNodePosPacket::decode, FillDialogNodePosPacket::handle);
        CHANNEL.registerMessage(id++, SaveHiddenIfPacket.class,
                SaveHiddenIfPacket::encode, SaveHiddenIfPacket::decode, SaveHiddenIfPacket::handle);
        CHANNEL.registerMessage(id++, OpenQuestJournalPacket.class,
                OpenQuestJournalPacket::encode, OpenQuestJournalPacket::decode, OpenQuestJournalPacket::handle);
        CHANNEL.registerMessage(id++, AbilitiesSyncPacket.class,
                AbilitiesSyncPacket::encode, AbilitiesSyncPacket::decode, AbilitiesSyncPacket::handle);
        CHANNEL.registerMessage(id++, RouteSyncPacket.class,
                RouteSyncPacket::encode, RouteSyncPacket::decode, RouteSyncPacket::handle);
        CHANNEL.registerMessage(id++, EditRoutePacket.class,
                EditRoutePacket::encode, EditRoutePacket::decode, EditRoutePacket::handle);
        CHANNEL.registerMessage(id++, SaveRoutinesPacket.class,
                SaveRoutinesPacket::encode, SaveRoutinesPacket::decode, SaveRoutinesPacket::handle);
        CHANNEL.registerMessage(id++, RequestRoutineEditorPacket.class,
                RequestRoutineEditorPacket::encode, RequestRoutineEditorPacket::decode, RequestRoutineEditorPacket::handle);
        CHANNEL.registerMessage(id++, OpenRoutineEditorPacket.class,
                OpenRoutineEditorPacket::encode, OpenRoutineEditorPacket::decode, OpenRoutineEditorPacket::handle);
        CHANNEL.registerMessage(id++, SaveAnimationSoundsPacket.class,
                SaveAnimationSoundsPacket::encode, SaveAnimationSoundsPacket::decode, SaveAnimationSoundsPacket::handle);
        // BossMusicPacket is the last registration and takes id 57, the highest discriminator; the
        // next appended packet would receive 58.
        CHANNEL.registerMessage(id++, BossMusicPacket.class,
                BossMusicPacket::encode, BossMusicPacket::decode, BossMusicPacket::handle);
    }
}
