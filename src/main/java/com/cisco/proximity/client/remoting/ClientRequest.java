/*
 * Names the kinds of request the client can make; unknown is declared first, so its ordinal is 0.
 */
package com.cisco.proximity.client.remoting;

public enum ClientRequest {

    unknown,
    snapshot,
    systemName,
    callStatus,
    dial,
    disconnectAll,
    disconnect,
    contactSearch,
    initConnection,
    mute,
    presentImage,
    stopPresentation,
    increaseVolume,
    decreaseVolume,
    endConnection,
    getMuteStatus,
    sendDTMF,
    answerCall,
    declineCall,
    historicSnapshots,
    setVolume,
    serviceAvailability,
    ;
}
