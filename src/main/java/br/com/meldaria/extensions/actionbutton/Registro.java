package br.com.meldaria.extensions.actionbutton;

/**
 * Linha de uma entidade entregue pelo motor de workflow: os campos são lidos e
 * alterados pelo nome e gravados com save().
 */
public interface Registro {
	Object getCampo(String nomeCampo);

	void setCampo(String nomeCampo, Object valor);

	void save() throws Exception;
}
