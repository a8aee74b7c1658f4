drop table if exists mp_user;
drop table if exists mp_dept;
create table mp_dept (id bigint auto_increment primary key, name varchar(64));
create table mp_user (id bigint auto_increment primary key, user_name varchar(64), dept_id bigint, age int);
