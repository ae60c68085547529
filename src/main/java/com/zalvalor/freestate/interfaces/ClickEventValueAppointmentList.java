package com.zalvalor.freestate.interfaces;

/**
 * Actions on a row of the appointment list; obj is the appointment.
 */
public interface ClickEventValueAppointmentList {
    /**
     * A tap on the row itself. The methods below are for its separate actions.
     */
    void onClickPosValue(int pos, Object obj);

    void onCancelAppointment(Object obj);

    void onEditAppointment(Object obj);

    void onAcceptAppointment(Object obj);

    void onDeclineAppointment(Object obj);

    void onPaymentAppointment(Object obj);

    void onAttachmentAppointment(Object obj);
}
