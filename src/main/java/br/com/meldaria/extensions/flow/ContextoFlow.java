package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.Registro;

/**
 * Contexto para obtenção do campo, linhas do formulário e processo atuais, além
 * de outros dados. Através de instâncias de <strong>Registro</strong> é possível
 * salvar dados nos formulários associados ao processo exceto os campos
 * <strong>CONTROLE DE MALOTE, CAMPO STATUS DE APROVAÇÃO e LINHAS DE APROVAÇÃO
 * DO WORKFLOW</strong>, que se tentar manipular lançará uma exceção. Para salvar
 * os dados deve-se chamar o método save() do objeto retornado.
 */
public interface ContextoFlow extends ContextoFlowGet {
	/**
	 * Permite enviar um e-mail com os valores definidos
	 * 
	 * @param destinatario e-mail ou lista de e-mails separada por ';'
	 * @param assunto      Assunto da mensagem
	 * @param mensagem     Corpo da mensagem
	 * @throws Exception
	 */
	void eMail(String destinatario, String assunto, String mensagem) throws Exception;

	/**
	 * Retorna objeto para preenchimento de registro a partir deste contexto (linha
	 * do processo). IMPORTANTE: todos os entidades que serão alteradas neste objeto
	 * <b>DEVEM</b> ter sido definidas após a criação do objeto
	 * 
	 * @param nomeEntidade
	 * @return
	 * @throws Exception
	 */
	Registro novaLinhaFormulario(String nomeEntidade) throws Exception;

	/**
	 * Retorna objeto para preenchimento de registros formatados a partir deste
	 * contexto (linha do processo). IMPORTANTE: todos os entidades que serão
	 * alteradas neste objeto <b>DEVEM</b> ter sido definidas após a criação do
	 * objeto
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @return
	 * @throws Exception
	 */
	Registro novaLinhaFormularioNativo(String nomeEntidade) throws Exception;

	/**
	 * Retorna objeto com dados para preenchimento de registro nativo (instância do
	 * Jape) a partir deste contexto (linha do processo). IMPORTANTE: todos os
	 * entidades que serão alteradas neste objeto <b>DEVEM</b> ter sido definidas
	 * após a criação do objeto
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @return
	 * @throws Exception
	 */
	Registro novaLinha(String nomeEntidade) throws Exception;

	/**
	 * Permite definir o valor para um campo. É feita uma verificação para confirmar
	 * se o campo existe no processo antes de alterá-lo, mas não valida se a
	 * entidade é suporte atual.
	 * 
	 * @param nomeCampo o nome do campo no banco de dados
	 * @param valor     o novo valor
	 */
	void setCampo(String nomeCampo, String valor);

	/**
	 * Deve ser chamado ao final da execução do evento ou ao final de um processo
	 * que define um conjunto de alterações que devem ser feitas no banco
	 */
	void salvarCamposAlterados();

	/**
	 * Deve ser chamado ao final da execução do evento ou ao final de um processo
	 * que define um conjunto de alterações que devem ser feitas no banco
	 */
	void saveAll();
}
