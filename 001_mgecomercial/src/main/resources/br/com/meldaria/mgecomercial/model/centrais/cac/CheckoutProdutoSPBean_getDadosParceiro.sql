-- The partner's name, document and person type.
SELECT PAR.NOMEPARC,
       PAR.CGC_CPF,
       PAR.TIPPESSOA
  FROM TGFPAR PAR
 WHERE PAR.CODPARC = :CODPARC
