package com.milatia;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the stored PDF names to rows. Name clicks and delete clicks go to two separate listener
 * lists.
 */
public class PdfAdapter extends BaseAdapter
{
	private final Context mContext;
	private final List<Pdf> mListP;
	private final LayoutInflater mInflater;
	private final ArrayList<PdfAdapterListener> mListListener = new ArrayList<PdfAdapterListener>();
	private final ArrayList<PdfAdapterListener> mListListenerBt = new ArrayList<PdfAdapterListener>();

	public PdfAdapter(Context context, List<Pdf> mListP)
	{
		this.mContext = context;
		this.mListP = mListP;
		this.mInflater = LayoutInflater.from(mContext);
	}

	public int getCount()
	{
		return mListP.size();
	}

	public Object getItem(int position)
	{
		return mListP.get(position);
	}

	public long getItemId(int position)
	{
		// The id is just the position. It changes whenever the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout layoutItem;

		// (1) : Réutilisation des layouts
		if (convertView == null)
		{
			// Initialisation de notre item à partir du layout pdf_layout.xml
			layoutItem = (LinearLayout) mInflater.inflate(R.layout.pdf_layout, parent, false);
		}
		else
		{
			layoutItem = (LinearLayout) convertView;
		}

		// (2) : Récupération des TextView de notre layout
		final TextView tv_Nom =  (TextView) layoutItem.findViewById(R.id.TV_Nom);
		// Rows are recycled, so the text, tags and both listeners are set again on every bind.
		tv_Nom.setText(mListP.get(position).nom);
		// Affectation comme tag de la position
		tv_Nom.setTag(position);
		//Création pour le clic sur le nom
		tv_Nom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Montre que le bouton a été interagi
				//changement de couleur du bouton
				tv_Nom.setBackgroundColor(Color.BLACK);
				tv_Nom.setTextColor(Color.WHITE);
				// Lecture de la position choisi sur la liste
				Integer position = (Integer) v.getTag();
				// Appeler l'ensemble des écouteur de pdf
				sendListener(mListP.get(position), position);
			}
		});//fin du clic sur le nom

		// Button supprimer
		final Button bt =  (Button) layoutItem.findViewById(R.id.bt_supprimer);
		bt.setTag(position);
		// Listener du bouton
		bt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Récupération de la position cliquée
				Integer position = (Integer) v.getTag();
				// Appeler l'ensemble des écouteur de pdf
				sendListenerBt(mListP.get(position), position);
			}
		});// fin bouton

		return layoutItem;
	}

	/*
	 * Gestion du clic sur le nom
	 */
	// Interface de communication
	public interface PdfAdapterListener
	{
		void onClickNom(Pdf pdf, int position);
		void onClickButton(Pdf pdf, int position);
	}
	// Accepter un écouteur depuis l'extérieur
	public void addListener(PdfAdapterListener p)
	{
		// Listeners added here receive only onClickNom.
		mListListener.add(p);
	}
	// Envoyer un message à chaque écouteur
	private void sendListener(Pdf pdf, int position)
	{
		// Runs from the end of the list, so the listener added last is notified first.
		for (int i = mListListener.size() - 1; i >= 0; i--)
		{
			mListListener.get(i).onClickNom(pdf, position);
		}
	}// end send listener

	/*
	 * Gestion du clic sur le button supprimer
	 * Gestion des écouteurs
	 */
	// Accepter les écouteur depuis l'extérieur
	public void addListenerBT(PdfAdapterListener p)
	{
		// Listeners added here receive only onClickButton.
		mListListenerBt.add(p);
	}
	// Envoyer le message à chaque écouteur
	private void sendListenerBt(Pdf pdf, int position)
	{
		for (int i = mListListenerBt.size() - 1; i >= 0; i--)
		{
			mListListenerBt.get(i).onClickButton(pdf, position);
		}
	}// end send listener

}// end classe pdfAdapter
