/*
 * Supplies list rows from a caller-owned list of Pedido objects, inflating one item_pendientes
 * view per row. The row count comes from that list, and each inflated row keeps a PlaceHolder in
 * its tag, so recycled rows skip inflation.
 */
package ar.com.nortatix.moto.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.nortatix.moto.R;
import ar.com.nortatix.moto.model.Pedido;

import java.util.ArrayList;

public class PendientesAdapter extends ArrayAdapter<Object> {

    private ArrayList<Pedido> pedidos;
    Context context;

    public PendientesAdapter(Context context, ArrayList<Pedido> pedidos) {
        // Only the layout goes to the superclass, so its internal item list stays empty and
        // getCount is overridden.
        super(context, R.layout.item_pendientes);
        this.context = context;
        this.pedidos = pedidos;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if the constructor got a null list.
        return pedidos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_pendientes, null);
            viewHolder = PlaceHolder.generate(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaceHolder) convertView.getTag();
        }


        return convertView;
    }


    private static class PlaceHolder {
        TextView texto;

        public static PlaceHolder generate(View converView) {


            PlaceHolder holder = new PlaceHolder();


            return holder;
        }
    }
}
