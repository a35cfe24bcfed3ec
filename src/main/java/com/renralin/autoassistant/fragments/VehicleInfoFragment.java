/*
 * Shows the details of one vehicle, chosen by the vehicle_id argument, and lets the user edit or
 * delete it. Two live database listeners feed the screen: one on the vehicle node fills the text
 * views, and one on the signed-in user's node keeps that user's list of vehicle IDs. Delete opens
 * a confirmation dialog aimed at this fragment with request code 1. onActivityResult then detaches
 * both listeners, deletes the vehicle, timetable and history data, rewrites the user's list and
 * finishes the activity.
 */
package com.renralin.autoassistant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renralin.autoassistant.EditVehicleActivity;
import com.renralin.autoassistant.R;
import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Vehicle;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.dialogs.ConfirmActionDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/*
 * This class describe the fragment shown in the vehicle info section
 */
public final class VehicleInfoFragment extends Fragment {

    TextView txtType, txtBrand, txtModel, txtPlate, txtYear, txtAidNumber, txtFrame, txtTires, txtNote;
    Button editButton, deleteButton;

    /**
     * ref is the database root; vehicleRef and userRef are set once in onCreateView and reused
     * when deleting and in onDestroy.
     */
    DatabaseReference ref, vehicleRef, userRef;
    ValueEventListener vehicleListener, userListener;
    String vehicleID;
    Vehicle vehicle;
    /** Null until the user node has loaded. */
    List<String> vehiclesArray;
    /**
     * Indexed by the vehicle's type code: 0 shows Autoveicolo and 5 shows Altro, and a code
     * outside 0 to 5 throws ArrayIndexOutOfBoundsException when the vehicle loads.
     */
    String[] typeArray = {"Autoveicolo", "Motoveicolo", "Van/Furgone", "Camion", "Camper", "Altro"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        // The fragment needs a vehicle_id argument and a signed-in user, since both are
        // dereferenced immediately.
        vehicleID = getArguments().getString("vehicle_id");

        //FIREBASE
        ref = DatabaseHolder.getDatabase().getReference();
        vehicleRef = ref.child("vehicles").child(vehicleID);
        userRef = ref.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        //TEXT VIEWS
        txtType = (TextView) view.findViewById(R.id.txtType);
        txtBrand = (TextView) view.findViewById(R.id.txtBrand);
        txtModel = (TextView) view.findViewById(R.id.txtModel);
        txtPlate = (TextView) view.findViewById(R.id.txtPlate);
        txtYear = (TextView) view.findViewById(R.id.txtYear);
        txtAidNumber = (TextView) view.findViewById(R.id.txtAidNumber);
        txtFrame = (TextView) view.findViewById(R.id.txtFrame);
        txtTires = (TextView) view.findViewById(R.id.txtTires);
        txtNote = (TextView) view.findViewById(R.id.txtNote);

        // This listener stays attached while the fragment lives, so changes saved from the edit
        // screen appear here without reloading. A snapshot of a missing node is ignored and leaves
        // the last values on screen.
        vehicleListener = vehicleRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists())
                    return;

                vehicle = dataSnapshot.getValue(Vehicle.class);

                txtType.setText(typeArray[vehicle.getType()]);
                txtBrand.setText(vehicle.getBrand());
                txtModel.setText(vehicle.getModel());
                txtPlate.setText(vehicle.getPlate());
                txtYear.setText(vehicle.getYear());
                txtAidNumber.setText(vehicle.getAidNumber());
                txtFrame.setText(vehicle.getFrame());
                txtTires.setText(vehicle.getTires());
                txtNote.setText(vehicle.getNote());

                // Each optional field is first set as stored and then replaced with a dash when
                // null or empty; a year of "" is shown as "-".
                if(vehicle.getYear() == null || vehicle.getYear().length() == 0)
                    txtYear.setText("-");
                if(vehicle.getAidNumber() == null || vehicle.getAidNumber().length() == 0)
                    txtAidNumber.setText("-");
                if(vehicle.getFrame() == null || vehicle.getFrame().length() == 0)
                    txtFrame.setText("-");
                if(vehicle.getTires() == null || vehicle.getTires().length() == 0)
                    txtTires.setText("-");
                if(vehicle.getNote() == null || vehicle.getNote().length() == 0)
                    txtNote.setText("-");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUser appUser = dataSnapshot.getValue(AppUser.class);
                // A user record without a vehicles list gives an empty list, so after the first
                // callback a deletion can go ahead even for a user with no saved IDs.
                vehiclesArray = appUser.getVehicles() != null ? appUser.getVehicles() : new ArrayList<String>();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //OPEN EDIT SCREEN
        editButton = (Button) view.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentEdit = new Intent(getActivity(), EditVehicleActivity.class);
                intentEdit.putExtra("vehicle_id", vehicleID);
                startActivity(intentEdit);
            }
        });

        //DELETE VEHICLE
        deleteButton = (Button) view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any earlier dialog with the same tag is removed first, so a second tap does not
                // stack two confirmation dialogs.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("confirm_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();
                DialogFragment textDialog = ConfirmActionDialog.getInstance("Vuoi eliminare questo veicolo?",
                        "Questa operazione cancellerà definitivamente tutti i dati relativi a questo veicolo");
                // Request code 1 is the value onActivityResult tests to recognise this dialog's
                // answer.
                textDialog.setTargetFragment(VehicleInfoFragment.this, 1);
                textDialog.show(getFragmentManager().beginTransaction(), "confirm_dialog");
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Only a confirmed answer deletes; nothing is deleted until the vehicle and the user's
            // list have loaded.
            if (resultCode == Activity.RESULT_OK && vehicle != null && vehiclesArray != null) {

                // Both listeners are detached before the writes below, so deleting the vehicle and
                // rewriting the user's list trigger neither of them.
                vehicleRef.removeEventListener(vehicleListener);
                userRef.removeEventListener(userListener);

                //ELIMINA VEICOLO DAL DB
                vehicleRef.removeValue();

                //ELIMINA VEICOLO DA QUELLI DELL'UTENTE
                vehiclesArray.remove(vehicleID);
                // The whole list is written back under the user's vehicles child after the first
                // matching ID is removed; [a, b] with vehicle b becomes [a].
                userRef.child("vehicles").setValue(vehiclesArray);

                //ELIMINA TIMETABLE DAL DB SE C'È
                if(vehicle.getTimetable() != null) {
                    // The vehicle's timetable ID also keys its history node, so that one ID
                    // deletes both.
                    ref.child("timetables").child(vehicle.getTimetable()).removeValue();
                    // History is read once and removed only if it exists; the callback uses just
                    // ref and vehicle, so it can still run after the activity below has been asked
                    // to finish.
                    ref.child("history").child(vehicle.getTimetable()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(!dataSnapshot.exists())
                                return;
                            ref.child("history").child(vehicle.getTimetable()).removeValue();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }

                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // vehicleRef is null when onCreateView never ran, and then no listener was added; userRef
        // is assigned right after it, so this one check covers both.
        if (vehicleRef != null) {
            vehicleRef.removeEventListener(vehicleListener);
            userRef.removeEventListener(userListener);
        }
    }
}
